/*
 * Holds a key pair as two Base58 strings, as produced by TweetNacl.
 */
package com.vellenor.adapter.tools

data class PhantomKeyPair(val publicKey: String, val secretKey: String)
