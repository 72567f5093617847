// Stand-in for the host wallet-connect SDK's Eip4361Message: a sign-in message in the text format of
// EIP-4361, built from its fields.
package com.connect.common.eip4361

import com.particle.base.utils.Base58Utils

class Eip4361Message(
    val domain: String,
    val address: String,
    val statement: String?,
    val uri: String,
    val version: String,
    val chainId: Long,
    val nonce: String,
    val issuedAt: String,
) {
    /** The message's text; the statement and its line are left out when there is none. */
    fun toMessage(): String = buildString {
        append("$domain wants you to sign in with your Ethereum account:\n")
        append("$address\n\n")
        statement?.let { append("$it\n") }
        append("\nURI: $uri\n")
        append("Version: $version\n")
        append("Chain ID: $chainId\n")
        append("Nonce: $nonce\n")
        append("Issued At: $issuedAt")
    }

    fun toBase58(): String = Base58Utils.encode(toMessage().toByteArray(Charsets.UTF_8))
}
