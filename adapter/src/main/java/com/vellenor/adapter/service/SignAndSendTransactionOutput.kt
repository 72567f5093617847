/*
 * Result of signing and sending, given as one signature string.
 */
package com.vellenor.adapter.service

data class SignAndSendTransactionOutput(
    var signature: String
) : PhantomOutput()
