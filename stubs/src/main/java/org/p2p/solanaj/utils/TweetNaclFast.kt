// Stand-in for the Solana library fork's TweetNaclFast; hands on to tweetnacl-java.
package org.p2p.solanaj.utils

object TweetNaclFast {
    class Signature(publicKey: ByteArray, secretKey: ByteArray) {
        private val signature = com.iwebpp.crypto.TweetNaclFast.Signature(publicKey, secretKey)

        fun detached_verify(message: ByteArray, signature: ByteArray): Boolean =
            this.signature.detached_verify(message, signature)
    }
}
