/*
 * Result holding one signed transaction as a string.
 */
package com.vellenor.adapter.service

data class SignTransactionOutput(
    var transaction: String
) : PhantomOutput()
