/*
 * Result holding every signed transaction, each as a string.
 */
package com.vellenor.adapter.service

data class SignAllTransactionsOutput(
    var transactions: List<String>
) : PhantomOutput()
