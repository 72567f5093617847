// Stand-in for the host wallet-connect SDK's callbacks, through which an adapter answers the host.
package com.connect.common

import com.connect.common.model.Account
import com.connect.common.model.ConnectError

interface ConnectCallback {
    fun onConnected(account: Account)

    fun onError(error: ConnectError)
}

interface DisconnectCallback {
    fun onDisconnected()

    fun onError(error: ConnectError)
}

interface SignCallback {
    fun onSigned(signature: String)

    fun onError(error: ConnectError)
}

interface SignAllCallback {
    fun onSigned(signatures: List<String>)

    fun onError(error: ConnectError)
}

interface TransactionCallback {
    fun onTransaction(transaction: String)

    fun onError(error: ConnectError)
}

interface RequestCallback {
    fun onError(error: ConnectError)
}
