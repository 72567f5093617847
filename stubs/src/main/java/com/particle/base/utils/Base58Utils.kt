// Stand-in for the host SDK's Base58Utils; hands on to io.github.novacrypto's Base58.
package com.particle.base.utils

import io.github.novacrypto.base58.Base58

object Base58Utils {
    fun encode(data: ByteArray): String = Base58.base58Encode(data)

    fun decode(data: String): ByteArray = Base58.base58Decode(data)
}
