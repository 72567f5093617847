// Stand-in for the Solana library fork's Base64Utils: standard Base64, with text taken as UTF-8.
package org.p2p.solanaj.utils.crypto

import java.util.Base64

object Base64Utils {
    fun encode(data: ByteArray): String = Base64.getEncoder().encodeToString(data)

    fun decodeToString(data: String): String = String(Base64.getDecoder().decode(data), Charsets.UTF_8)

    fun encodeFromString(data: String): String = encode(data.toByteArray(Charsets.UTF_8))
}
