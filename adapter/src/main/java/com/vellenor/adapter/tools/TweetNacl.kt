/*
 * Creates box key pairs and random nonces as Base58 strings, and rebuilds TweetNaCl Box or
 * SecretBox objects from those strings. Nothing is stored between calls, so callers keep the
 * strings themselves.
 */
package com.vellenor.adapter.tools

import com.iwebpp.crypto.TweetNaclFast
import com.iwebpp.crypto.TweetNaclFast.Box
import com.iwebpp.crypto.TweetNaclFast.SecretBox
import com.particle.base.utils.Base58Utils

object TweetNacl {
    fun generateKeyPair(): PhantomKeyPair {
        val keyPair = Box.keyPair()
        val publicKey = Base58Utils.encode(keyPair.publicKey)
        val secretKey = Base58Utils.encode(keyPair.secretKey)
        return PhantomKeyPair(publicKey, secretKey)
    }

    fun getBox(otherPublicKey: String, secretKey: String): Box {
        // The peer's public key comes first and the caller's own secret key second.
        return Box(Base58Utils.decode(otherPublicKey), Base58Utils.decode(secretKey))
    }

    // Wraps the precomputed shared key of both parties in a secret box.
    fun getSharedBox(otherPublicKey: String, secretKey: String): SecretBox {
        val box = Box(Base58Utils.decode(otherPublicKey), Base58Utils.decode(secretKey))
        // before() computes the shared key once, so later seals reuse it without repeating the key
        // exchange.
        return SecretBox(box.before())
    }

    fun getNonce(): String {
        // The filled buffer is returned, so each nonce is exactly nonceLength random bytes before
        // encoding.
        val nonce = TweetNaclFast.randombytes(ByteArray(SecretBox.nonceLength), SecretBox.nonceLength)
        return Base58Utils.encode(nonce)
    }
}
