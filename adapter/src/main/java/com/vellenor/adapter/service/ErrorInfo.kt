/*
 * Pairs a numeric error code with its message text.
 */
package com.vellenor.adapter.service

data class ErrorInfo(val code: Int, val message: String)
