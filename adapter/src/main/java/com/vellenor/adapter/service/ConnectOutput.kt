/*
 * Connect result with a public key and an optional ErrorInfo.
 */
package com.vellenor.adapter.service

data class ConnectOutput(
    var publicKey: String = "",
    var error: ErrorInfo? = null
) : PhantomOutput()
