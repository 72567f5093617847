// Stand-in for the host wallet-connect SDK's WalletReadyState: whether a wallet can be used here.
package com.connect.common.model

enum class WalletReadyState {
    Installed,
    NotDetected,
    Unsupported,
}
