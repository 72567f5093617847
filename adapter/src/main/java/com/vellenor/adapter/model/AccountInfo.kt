/*
 * Holds one account's key pair, plus the address, session and other public key set after
 * connecting. toString gives JSON.
 */
package com.vellenor.adapter.model

import com.particle.base.utils.GsonUtils

data class AccountInfo(
    val publicKey: String,
    val secretKey: String,
    var address: String = "",
    var session: String = "",
    var otherPublicKey: String = ""
) {

    /**
     * Overwrites all three connection fields together.
     */
    fun connected(address: String, session: String, otherPublicKey: String) {
        this.address = address
        this.session = session
        this.otherPublicKey = otherPublicKey
    }

    override fun toString(): String {
        return GsonUtils.toJson(this)
    }
}
