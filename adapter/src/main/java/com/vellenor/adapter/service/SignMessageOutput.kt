/*
 * Result of signing a message, given as one signature string.
 */
package com.vellenor.adapter.service

data class SignMessageOutput(
    var signature: String
) : PhantomOutput()
