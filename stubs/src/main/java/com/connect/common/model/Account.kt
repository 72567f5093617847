// Stand-in for the host wallet-connect SDK's Account: a wallet address as the host lists it.
package com.connect.common.model

import com.particle.base.model.ChainType

data class Account(
    val publicAddress: String,
    val name: String? = null,
    val url: String? = null,
    val chainInfoList: List<ChainType>? = null,
    val icons: List<String>? = null,
)
