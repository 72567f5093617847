/*
 * Tests connect and disconnect. Each test calls the adapter, takes the Intent it started with
 * opened(), has PhantomWallet answer or decline it, and hands the result back with reply(). It
 * then checks the Recorder and the adapter's accounts.
 */
package com.vellenor.adapter

import com.connect.common.ConnectConfig
import com.connect.common.ConnectManager
import com.particle.base.utils.Base58Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ConnectTest : PhantomHostTest() {
    @Test
    fun connectOpensPhantomAndStoresTheWalletsAccount() {
        val connecting = Recorder()
        adapter.connect<ConnectConfig>(null, connecting)
        val intent = opened()
        val request = intent.data!!
        // Clearing the query leaves only the base link, whatever the parameters are.
        assertEquals("https://phantom.app/ul/v1/connect", request.buildUpon().clearQuery().build().toString())
        // 32 bytes is the length of an X25519 public key, which PhantomWallet decodes for its Box.
        assertEquals(32, Base58Utils.decode(request.getQueryParameter("dapp_encryption_public_key")!!).size)
        // The redirect link is the host's redirect URL plus the action name, and PhantomWallet
        // sends its answer to it.
        assertEquals(REDIRECT_URL + "connect", request.getQueryParameter("redirect_link"))
        assertEquals(DAPP_URL, request.getQueryParameter("app_url"))

        reply(phantom.answer(intent))
        assertEquals(phantom.address, connecting.account!!.publicAddress)
        assertEquals(listOf(phantom.address), adapter.getAccounts().map { it.publicAddress })
        assertTrue(adapter.connected(phantom.address))
    }

    @Test
    fun clusterFollowsTheChainId() {
        // ConnectManager is global, so each pass overwrites chainId; setUpHost resets it before
        // the next test.
        for ((chainId, cluster) in listOf(101L to "mainnet-beta", 102L to "testnet", 103L to "devnet")) {
            ConnectManager.chainId = chainId
            adapter.connect<ConnectConfig>(null, Recorder())
            assertEquals(cluster, opened().data!!.getQueryParameter("cluster"))
        }
    }

    @Test
    fun aDeclinedConnectStoresNothing() {
        val connecting = Recorder()
        adapter.connect<ConnectConfig>(null, connecting)
        reply(phantom.decline(opened()))
        // The code and text are exactly what PhantomWallet.decline puts in the redirect.
        assertCustom(4001, "User rejected the request.", connecting.error)
        assertNull(connecting.account)
        assertTrue(adapter.getAccounts().isEmpty())
    }

    @Test
    fun connectWithoutDAppMetadataThrows() {
        ConnectManager.dAppData = null
        // Without metadata the adapter throws before it starts any Intent.
        assertThrows(RuntimeException::class.java) { adapter.connect<ConnectConfig>(null, Recorder()) }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun disconnectForgetsTheAccountAndRefusesAnUnknownOne() {
        val address = connect()
        val disconnecting = Recorder()
        adapter.disconnect(address, disconnecting)
        assertTrue(disconnecting.disconnected)
        assertFalse(adapter.connected(address))
        assertTrue(adapter.getAccounts().isEmpty())

        val again = Recorder()
        // A second disconnect of the same address reports code -1 through the callback instead of
        // throwing.
        adapter.disconnect(address, again)
        assertFalse(again.disconnected)
        assertCustom(-1, "Account not found", again.error)
    }
}
