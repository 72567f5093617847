/*
 * Checks that getReadyState moves from NotDetected to Installed once the Phantom package is
 * registered with Robolectric's package manager. It then turns Unsupported once the chain type is
 * not Solana, even with the package present.
 */
package com.vellenor.adapter

import android.content.pm.PackageInfo
import com.connect.common.ConnectManager
import com.connect.common.model.WalletReadyState
import com.particle.base.model.ChainType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReadyStateTest : PhantomHostTest() {
    @Test
    fun readyStateFollowsThePhantomPackageAndTheChain() {
        assertEquals(WalletReadyState.NotDetected, adapter.getReadyState())

        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "app.phantom" })
        assertEquals(WalletReadyState.Installed, adapter.getReadyState())

        ConnectManager.chainType = ChainType.Ethereum
        assertEquals(WalletReadyState.Unsupported, adapter.getReadyState())
    }
}
