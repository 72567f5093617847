// Stand-in for the Solana library fork's ITransactionData: a transaction that the host hands on.
package org.p2p.solanaj.core

interface ITransactionData {
    /** Base58 of the serialized transaction. */
    fun encode(): String
}
