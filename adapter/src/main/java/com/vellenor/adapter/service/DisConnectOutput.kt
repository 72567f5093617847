/*
 * Disconnect result that reports a single boolean outcome.
 */
package com.vellenor.adapter.service

data class DisConnectOutput(
    var result: Boolean
) : PhantomOutput()
