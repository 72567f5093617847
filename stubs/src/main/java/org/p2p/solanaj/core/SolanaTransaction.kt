// Stand-in for the Solana library fork's SolanaTransaction: the transactions of the Solana chain.
package org.p2p.solanaj.core

interface SolanaTransaction : ITransactionData
