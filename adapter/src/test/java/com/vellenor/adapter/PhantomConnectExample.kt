/*
 * Walks through the adapter's calls in order and prints each callback's result instead of
 * asserting on it. The calls run from connect through login and the signing and sending calls,
 * then a decline, an unknown address and disconnect. Each call that starts an Intent is followed
 * by walletAnswers(), which takes that Intent and feeds PhantomWallet's reply back through
 * ConnectManager, so each call and its answer must stay paired. The address from connect is kept
 * in a local and used by each later call except the stranger's.
 */
package com.vellenor.adapter

import android.content.pm.PackageInfo
import app.phantom.PhantomWallet
import com.connect.common.ConnectCallback
import com.connect.common.ConnectConfig
import com.connect.common.ConnectManager
import com.connect.common.DAppMetadata
import com.connect.common.DisconnectCallback
import com.connect.common.SignAllCallback
import com.connect.common.SignCallback
import com.connect.common.TransactionCallback
import com.connect.common.eip4361.Eip4361Message
import com.connect.common.model.Account
import com.connect.common.model.ConnectError
import com.particle.base.model.ChainType
import com.particle.base.utils.Base58Utils
import org.junit.Test
import org.junit.runner.RunWith
import org.p2p.solanaj.core.Transaction
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.util.UUID
import kotlin.random.Random

/**
 * The start: does the host app's part around PhantomConnectAdapter and prints what comes back.
 * Each request opens an Intent; the Phantom stand-in answers it, and its redirect goes back through
 * ConnectManager, as the host app's redirect Activity would hand it on. Left out of the plain test
 * run; see the README for the command.
 */
@RunWith(RobolectricTestRunner::class)
class PhantomConnectExample {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One key pair serves the whole run, so each request is answered for the account that
     * connected.
     */
    private val phantom = PhantomWallet()

    /**
     * The call before must have started an Intent, or nextStartedActivity gives null and answer()
     * fails on it.
     */
    private fun walletAnswers(declines: Boolean = false) {
        val intent = shadowOf(app).nextStartedActivity
        ConnectManager.deliverRedirectResult(if (declines) phantom.decline(intent) else phantom.answer(intent))
    }

    private fun printError(label: String, error: ConnectError) = println("$label: error ${error.code} ${error.message}")

    /**
     * Prints under label, then passes the signature to signed, which login uses to run verify.
     */
    private fun signPrinter(label: String, signed: (String) -> Unit = {}) = object : SignCallback {
        override fun onSigned(signature: String) {
            println("$label: $signature")
            signed(signature)
        }

        override fun onError(error: ConnectError) = printError(label, error)
    }

    @Test
    fun run() {
        // ConnectManager is global, and connect reads the metadata, redirect URL and chain id set
        // here.
        ConnectManager.context = app
        ConnectManager.chainType = ChainType.Solana
        // 103 is devnet, and the connect request's cluster parameter follows it.
        ConnectManager.chainId = 103L
        ConnectManager.dAppData = DAppMetadata("https://dapp.vellenor.example")
        ConnectManager.redirectUrl = "vellenor-example://phantom/"
        // Registering the package makes getReadyState report Installed, as ReadyStateTest checks.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "app.phantom" })
        val adapter = PhantomConnectAdapter()

        println("ready state: ${adapter.getReadyState()}")

        // Set by onConnected while walletAnswers() runs, so it stays empty until then.
        var address = ""
        adapter.connect<ConnectConfig>(null, object : ConnectCallback {
            override fun onConnected(account: Account) {
                address = account.publicAddress
                println("connected: $address")
            }

            override fun onError(error: ConnectError) = printError("connect", error)
        })
        walletAnswers()
        println("accounts: ${adapter.getAccounts().map { it.publicAddress }}")

        // verify later checks against toMessage() of this same object, so its fields must stay
        // unchanged between login and verify.
        val message = Eip4361Message(
            domain = "dapp.vellenor.example",
            address = address,
            statement = "Sign in to the example dApp.",
            uri = "https://dapp.vellenor.example",
            version = "1",
            chainId = ConnectManager.chainId,
            nonce = UUID.randomUUID().toString().replace("-", ""),
            issuedAt = Instant.now().toString(),
        )
        // verify sits in the callback because the signature exists only once PhantomWallet has
        // answered.
        adapter.login(address, message, signPrinter("login signature") {
            println("verify: ${adapter.verify(address, it, message.toMessage())}")
        })
        walletAnswers()

        // Messages go in as Base58 of their bytes, which PhantomWallet decodes before signing.
        adapter.signMessage(address, Base58Utils.encode("Hello from the example".toByteArray()), signPrinter("signed message"))
        walletAnswers()

        // Each call builds a fresh transaction, and its random blockhash makes each one differ.
        adapter.signTransaction(address, unsignedTransaction(address), signPrinter("signed transaction"))
        walletAnswers()

        adapter.signAllTransactions(address, listOf(unsignedTransaction(address), unsignedTransaction(address)), object : SignAllCallback {
            override fun onSigned(signatures: List<String>) = println("signed transactions: $signatures")

            override fun onError(error: ConnectError) = printError("signAllTransactions", error)
        })
        walletAnswers()

        adapter.signAndSendTransaction(address, unsignedTransaction(address), object : TransactionCallback {
            override fun onTransaction(transaction: String) = println("sent transaction's signature: $transaction")

            override fun onError(error: ConnectError) = printError("signAndSendTransaction", error)
        })
        walletAnswers()

        // decline answers this one, so the printer shows error 4001 instead of a signature.
        adapter.signMessage(address, Base58Utils.encode("Declined".toByteArray()), signPrinter("declined request"))
        walletAnswers(declines = true)

        // No connect returned this key, so the adapter refuses it through onError without starting
        // an Intent, and no walletAnswers() follows.
        val stranger = Base58Utils.encode(ByteArray(32) { 7 })
        adapter.signMessage(stranger, Base58Utils.encode("Who?".toByteArray()), signPrinter("never connected"))

        // Disconnect needs no wallet answer, so the accounts printed next should be empty.
        adapter.disconnect(address, object : DisconnectCallback {
            override fun onDisconnected() = println("disconnected: $address")

            override fun onError(error: ConnectError) = printError("disconnect", error)
        })
        println("accounts: ${adapter.getAccounts().map { it.publicAddress }}")
    }

    companion object {
        /** An unsigned transaction: one empty signature slot, then a message with the fee payer's key. */
        fun unsignedTransaction(feePayer: String): Transaction {
            // Header, the fee payer as the one account key, a recent blockhash and no instructions.
            val message = byteArrayOf(1, 0, 0, 1) + Base58Utils.decode(feePayer) + Random.nextBytes(32) + byteArrayOf(0)
            // Transaction.from parses this wire form; PhantomWallet signs only the message bytes
            // and puts the signature in slot 0.
            return Transaction.from(byteArrayOf(1) + ByteArray(64) + message)
        }
    }
}
