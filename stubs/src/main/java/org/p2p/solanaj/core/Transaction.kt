// Stand-in for the Solana library fork's Transaction: a serialized Solana transaction, that is a
// compact-u16 count of signatures, that many 64-byte signatures, then the message they sign.
package org.p2p.solanaj.core

import com.particle.base.utils.Base58Utils
import java.io.ByteArrayOutputStream

class Transaction(val signatures: List<ByteArray>, val message: ByteArray) : SolanaTransaction {
    override fun encode(): String {
        val out = ByteArrayOutputStream()
        var count = signatures.size
        // compact-u16: seven bits a byte, the high bit set while more bytes follow.
        while (count >= 0x80) {
            out.write(count and 0x7f or 0x80)
            count = count shr 7
        }
        out.write(count)
        signatures.forEach { out.write(it) }
        out.write(message)
        return Base58Utils.encode(out.toByteArray())
    }

    companion object {
        private const val SIGNATURE_LENGTH = 64

        fun from(bytes: ByteArray): Transaction {
            var count = 0
            var offset = 0
            while (true) {
                require(offset < bytes.size && offset < 3) { "No signature count in the transaction" }
                val byte = bytes[offset].toInt() and 0xff
                count = count or ((byte and 0x7f) shl (7 * offset))
                offset++
                if (byte and 0x80 == 0) break
            }
            require(count > 0) { "A transaction holds at least one signature" }
            val messageStart = offset + count * SIGNATURE_LENGTH
            require(bytes.size > messageStart) { "The transaction holds no message after its signatures" }
            val signatures = (0 until count).map {
                bytes.copyOfRange(offset + it * SIGNATURE_LENGTH, offset + (it + 1) * SIGNATURE_LENGTH)
            }
            return Transaction(signatures, bytes.copyOfRange(messageStart, bytes.size))
        }
    }
}
