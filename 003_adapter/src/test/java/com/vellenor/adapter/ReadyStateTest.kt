package com.vellenor.adapter

import android.content.pm.PackageInfo
import com.connect.common.ConnectManager
import com.connect.common.model.WalletReadyState
import com.particle.base.model.ChainType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReadyStateTest {
    @Test
    fun readyStateFollowsThePhantomPackageAndTheChain() {
        val app = RuntimeEnvironment.getApplication()
        ConnectManager.context = app
        ConnectManager.chainType = ChainType.Solana
        val adapter = PhantomConnectAdapter()

        assertEquals(WalletReadyState.NotDetected, adapter.getReadyState())

        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "app.phantom" })
        assertEquals(WalletReadyState.Installed, adapter.getReadyState())

        ConnectManager.chainType = ChainType.Ethereum
        assertEquals(WalletReadyState.Unsupported, adapter.getReadyState())
    }
}
