// Stand-in for the host SDK's FeeMode: how a transaction's fee is paid; only its type is used here.
package com.particle.base.iaa

open class FeeMode
