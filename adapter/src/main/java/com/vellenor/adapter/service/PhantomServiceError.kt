/*
 * Failure payload that takes the message first and the code second.
 */
package com.vellenor.adapter.service

data class PhantomServiceError(
    val message: String,
    val code: Int
)
