// Stand-in for the host wallet-connect SDK's DAppMetadata: what the host tells a wallet of the dApp.
package com.connect.common

data class DAppMetadata(val url: String)
