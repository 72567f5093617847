// Stand-in for the host wallet-connect SDK's ConnectError: what an adapter reports through onError.
// The codes follow EIP-1193 and JSON-RPC.
package com.connect.common.model

sealed class ConnectError(val code: Int, val message: String) {
    class Custom(code: Int, message: String) : ConnectError(code, message)

    class UnSupportMethod : ConnectError(4200, "The requested method is not supported")

    class UnSupportChain : ConnectError(4902, "The current chain is not supported")

    class Unauthorized : ConnectError(4100, "The account has not been authorized")

    class Params : ConnectError(-32602, "Invalid parameters")
}
