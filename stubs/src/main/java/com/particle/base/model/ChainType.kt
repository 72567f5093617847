// Stand-in for the host SDK's ChainType: the chain families the host can be set to.
package com.particle.base.model

enum class ChainType {
    Solana,
    Ethereum,
}
