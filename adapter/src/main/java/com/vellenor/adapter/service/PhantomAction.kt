/*
 * Lists six actions: connect, disconnect and four signing operations.
 */
package com.vellenor.adapter.service

enum class PhantomAction {
    connect, disconnect,


    signAndSendTransaction, signAllTransactions, signTransaction, signMessage
}
