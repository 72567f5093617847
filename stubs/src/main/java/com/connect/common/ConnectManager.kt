// Stand-in for the host wallet-connect SDK's ConnectManager: the settings the host app sets up, the
// latest active wallet, and the hand-off of a wallet's redirect to the adapter that waits for it.
package com.connect.common

import android.content.Context
import android.net.Uri
import com.particle.base.model.ChainType

object ConnectManager {
    lateinit var context: Context
    var chainType: ChainType = ChainType.Solana

    /** Solana's chain ids: 101 mainnet, 102 testnet, 103 devnet. */
    var chainId: Long = 101L
    var dAppData: DAppMetadata? = null
    var redirectUrl: String = ""

    /** The adapter and address of the latest connect, and of the latest signing. */
    var lastConnected: Pair<IConnectAdapter, String>? = null
        internal set
    var lastSigned: Pair<IConnectAdapter, String>? = null
        internal set

    private var redirectHandler: ((Uri?) -> Unit)? = null

    fun handleRedirectResult(handler: (Uri?) -> Unit) {
        redirectHandler = handler
    }

    /** The host app hands the wallet's redirect to the handler last registered. */
    fun deliverRedirectResult(uri: Uri?) {
        redirectHandler?.invoke(uri)
    }
}

fun activeConnectSuccess(adapter: IConnectAdapter, publicAddress: String) {
    ConnectManager.lastConnected = adapter to publicAddress
}

fun activeSignSuccess(adapter: IConnectAdapter, publicAddress: String) {
    ConnectManager.lastSigned = adapter to publicAddress
}
