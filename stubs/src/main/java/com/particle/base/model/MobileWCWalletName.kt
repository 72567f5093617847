// Stand-in for the host SDK's MobileWCWalletName: the wallets the host knows by name.
package com.particle.base.model

enum class MobileWCWalletName {
    Phantom,
}
