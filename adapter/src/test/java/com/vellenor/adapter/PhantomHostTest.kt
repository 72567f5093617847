/*
 * Gives each adapter test a fresh PhantomWallet and PhantomConnectAdapter, since JUnit builds a
 * new instance per test, and resets ConnectManager's global settings before each one. Subclasses
 * call the adapter, run the wallet's side with opened() and reply(), then inspect a Recorder. They
 * use signedByPhantom and assertCustom to check what came back.
 */
package com.vellenor.adapter

import android.content.Intent
import android.net.Uri
import app.phantom.PhantomWallet
import com.connect.common.ConnectCallback
import com.connect.common.ConnectConfig
import com.connect.common.ConnectManager
import com.connect.common.DAppMetadata
import com.connect.common.DisconnectCallback
import com.connect.common.RequestCallback
import com.connect.common.SignAllCallback
import com.connect.common.SignCallback
import com.connect.common.TransactionCallback
import com.connect.common.model.Account
import com.connect.common.model.ConnectError
import com.iwebpp.crypto.TweetNaclFast
import com.particle.base.model.ChainType
import com.particle.base.utils.Base58Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the host app's part, as PhantomConnectExample does: ConnectManager set up for Solana devnet,
 * and each Intent that the adapter opens answered by the Phantom stand-in through ConnectManager.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PhantomHostTest {
    protected val app = RuntimeEnvironment.getApplication()
    protected val phantom = PhantomWallet()
    protected val adapter = PhantomConnectAdapter()

    @Before
    fun setUpHost() {
        ConnectManager.context = app
        ConnectManager.chainType = ChainType.Solana
        ConnectManager.chainId = 103L
        ConnectManager.dAppData = DAppMetadata(DAPP_URL)
        ConnectManager.redirectUrl = REDIRECT_URL
    }

    /**
     * Takes a started Intent off Robolectric's record. It gives null when none is left, which
     * tests use to show that a request was refused.
     */
    protected fun opened(): Intent = shadowOf(app).nextStartedActivity

    /**
     * The default answers the next Intent in one step, while passing an answer lets a test decline
     * or alter it first.
     */
    protected fun reply(answer: Uri = phantom.answer(opened())) = ConnectManager.deliverRedirectResult(answer)

    /**
     * Runs a full connect round trip; account!! throws if the adapter reported an error instead.
     */
    protected fun connect(): String {
        val connecting = Recorder()
        adapter.connect<ConnectConfig>(null, connecting)
        reply()
        return connecting.account!!.publicAddress
    }

    /**
     * The address decodes to PhantomWallet's Ed25519 public key, and message must be the exact
     * bytes that were signed.
     */
    protected fun signedByPhantom(signature: ByteArray, message: ByteArray): Boolean =
        TweetNaclFast.Signature(Base58Utils.decode(phantom.address), null).detached_verify(message, signature)

    /**
     * A null message skips the text check, for errors whose text the tests do not fix.
     */
    protected fun assertCustom(code: Int, message: String?, error: ConnectError?) {
        assertTrue("$error", error is ConnectError.Custom)
        assertEquals(code, error!!.code)
        message?.let { assertEquals(it, error.message) }
    }

    /** What the adapter answered through whichever callback it was handed. */
    class Recorder : ConnectCallback, DisconnectCallback, SignCallback, SignAllCallback, TransactionCallback,
        RequestCallback {
        /**
         * Each field keeps its initial value until its callback runs, so null means that callback
         * never fired.
         */
        var account: Account? = null
        var disconnected = false
        var signed: String? = null
        var signedAll: List<String>? = null
        var transaction: String? = null
        var error: ConnectError? = null

        override fun onConnected(account: Account) {
            this.account = account
        }

        override fun onDisconnected() {
            disconnected = true
        }

        override fun onSigned(signature: String) {
            signed = signature
        }

        /**
         * This is a separate overload from the single onSigned, so single and batch signatures
         * land in different fields.
         */
        override fun onSigned(signatures: List<String>) {
            signedAll = signatures
        }

        override fun onTransaction(transaction: String) {
            this.transaction = transaction
        }

        override fun onError(error: ConnectError) {
            this.error = error
        }
    }

    companion object {
        const val DAPP_URL = "https://dapp.vellenor.test"
        const val REDIRECT_URL = "vellenor-test://phantom/"
        /**
         * A 32-byte key that no connect here returns, used for requests from an unknown address.
         */
        val STRANGER: String = Base58Utils.encode(ByteArray(32) { 7 })
    }
}
