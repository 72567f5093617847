/*
 * Tests the signing requests end to end. Each test connects, issues a request, lets PhantomWallet
 * answer it, and verifies the Ed25519 signature against PhantomWallet's key. Results come back in
 * Base64 around a different form for each call: a Base58 signature for signMessage, a serialized
 * transaction for signTransaction and raw signature bytes for signAndSendTransaction. Refusals are
 * checked by the ConnectError subtype the Recorder got, and altered() corrupts an encrypted reply.
 */
package com.vellenor.adapter

import android.net.Uri
import com.connect.common.ConnectConfig
import com.connect.common.ConnectManager
import com.connect.common.eip4361.Eip4361Message
import com.connect.common.model.ConnectError
import com.particle.base.iaa.FeeMode
import com.particle.base.model.ChainType
import com.particle.base.utils.Base58Utils
import com.vellenor.adapter.model.AccountDao
import com.vellenor.adapter.PhantomConnectExample.Companion.unsignedTransaction
import com.vellenor.adapter.tools.TweetNacl
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.p2p.solanaj.core.ITransactionData
import org.p2p.solanaj.core.Transaction
import org.robolectric.Shadows.shadowOf
import java.util.Base64

class SigningTest : PhantomHostTest() {
    private val text = "Hello, Phantom"
    /**
     * The adapter takes messages as Base58 of their UTF-8 bytes; text keeps the raw form for
     * checking the signature.
     */
    private val message = Base58Utils.encode(text.toByteArray())

    private fun fromBase64(value: String?): ByteArray = Base64.getDecoder().decode(value!!)

    @Test
    fun signMessageSendsTheSessionAndMessageAndHandsOnTheSignature() {
        val address = connect()
        val signing = Recorder()
        adapter.signMessage(address, message, signing)
        val intent = opened()
        val request = intent.data!!
        assertEquals("https://phantom.app/ul/v1/signMessage", request.buildUpon().clearQuery().build().toString())
        assertEquals(REDIRECT_URL + "signMessage", request.getQueryParameter("redirect_link"))
        // The stored account gives the two keys with which the test opens the payload itself, the
        // same way PhantomWallet does.
        val account = AccountDao.getAccount(address)!!
        val payload = JSONObject(
            String(
                TweetNacl.getSharedBox(account.otherPublicKey, account.secretKey).open(
                    Base58Utils.decode(request.getQueryParameter("payload")!!),
                    Base58Utils.decode(request.getQueryParameter("nonce")!!)
                )
            )
        )
        assertNotEquals("", account.session)
        assertEquals(account.session, payload.getString("session"))
        assertEquals(message, payload.getString("message"))

        reply(phantom.answer(intent))
        // The Base64 result decodes to a Base58 string, which in turn decodes to the 64-byte
        // signature over the raw text bytes.
        val signature = Base58Utils.decode(String(fromBase64(signing.signed)))
        assertTrue(signedByPhantom(signature, text.toByteArray()))
    }

    @Test
    fun signMessageRefusesAnAddressNeverConnectedAndAnotherChain() {
        val address = connect()
        val stranger = Recorder()
        adapter.signMessage(STRANGER, message, stranger)
        // The stranger never connected, so the request fails as Unauthorized.
        assertTrue("${stranger.error}", stranger.error is ConnectError.Unauthorized)

        // The global chain type makes even the connected address fail, as UnSupportChain;
        // setUpHost resets it afterwards.
        ConnectManager.chainType = ChainType.Ethereum
        val otherChain = Recorder()
        adapter.signMessage(address, message, otherChain)
        assertTrue("${otherChain.error}", otherChain.error is ConnectError.UnSupportChain)
        // Neither refused request started an Intent.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun verifyAcceptsTheLoginSignatureForTheMessageTextOnly() {
        val address = connect()
        val signIn = Eip4361Message(
            domain = "dapp.vellenor.test",
            address = address,
            statement = "Sign in to the test dApp.",
            uri = DAPP_URL,
            version = "1",
            chainId = 103L,
            nonce = "n0nce4test",
            issuedAt = "2026-12-12T00:00:00Z",
        )
        val login = Recorder()
        // PhantomWallet throws on any action it does not know, so reply() succeeding shows that
        // login started a signMessage request.
        adapter.login(address, signIn, login)
        reply()

        // verify takes the Base64 result as given and the plain text; changing the text or the
        // address makes it false.
        assertTrue(adapter.verify(address, login.signed!!, signIn.toMessage()))
        assertFalse(adapter.verify(address, login.signed!!, signIn.toMessage().replace("test dApp", "other dApp")))
        assertFalse(adapter.verify(STRANGER, login.signed!!, signIn.toMessage()))
    }

    @Test
    fun signTransactionReturnsTheSignedTransactionInBase64() {
        val address = connect()
        val transaction = unsignedTransaction(address)
        // The same transaction goes through both overloads, as an object and as its encode()
        // string, and the loop checks both alike.
        val byObject = Recorder()
        adapter.signTransaction(address, transaction, byObject)
        reply()
        val byString = Recorder()
        adapter.signTransaction(address, transaction.encode(), byString)
        reply()

        for (signing in listOf(byObject, byString)) {
            val signed = Transaction.from(fromBase64(signing.signed))
            // The message bytes must come back untouched, with only signature slot 0 filled.
            assertArrayEquals(transaction.message, signed.message)
            assertTrue(signedByPhantom(signed.signatures[0], signed.message))
        }

        val notSolana = Recorder()
        // A valid encoding is still refused as Params when it does not come as a Transaction.
        adapter.signTransaction(address, object : ITransactionData {
            override fun encode() = transaction.encode()
        }, notSolana)
        assertTrue("${notSolana.error}", notSolana.error is ConnectError.Params)
    }

    @Test
    fun signAllTransactionsKeepsTheOrder() {
        val address = connect()
        // Each transaction gets its own random blockhash, so a reordered result would fail the
        // comparison.
        val transactions = List(3) { unsignedTransaction(address) }
        val byList = Recorder()
        adapter.signAllTransactions(address, transactions, byList)
        reply()
        val byArray = Recorder()
        adapter.signAllTransactions(address, transactions.map { it.encode() }.toTypedArray(), byArray)
        reply()

        for (signing in listOf(byList, byArray)) {
            val signed = signing.signedAll!!.map { Transaction.from(fromBase64(it)) }
            // Arrays compare by identity, so the messages become lists before the lists are
            // compared in order.
            assertEquals(transactions.map { it.message.toList() }, signed.map { it.message.toList() })
            assertTrue(signed.all { signedByPhantom(it.signatures[0], it.message) })
        }

        val empty = Recorder()
        adapter.signAllTransactions(address, emptyList(), empty)
        assertTrue("${empty.error}", empty.error is ConnectError.Params)
    }

    @Test
    fun signAndSendTransactionHandsOnTheSignatureInBase64() {
        val address = connect()
        val transaction = unsignedTransaction(address)
        val sending = Recorder()
        adapter.signAndSendTransaction(address, transaction, sending)
        reply()
        // PhantomWallet answers with the signature over the message, which the adapter hands on in
        // Base64.
        assertTrue(signedByPhantom(fromBase64(sending.transaction), transaction.message))

        // The FeeMode overload throws instead of reporting through the callback.
        assertThrows(UnsupportedOperationException::class.java) {
            adapter.signAndSendTransaction(address, transaction.encode(), FeeMode(), Recorder())
        }
    }

    @Test
    fun requestAndSignTypedDataAreUnsupported() {
        val address = connect()
        val request = Recorder()
        // Both calls report UnSupportMethod through the callback instead of throwing.
        adapter.request(address, "getBalance", null, request)
        assertTrue("${request.error}", request.error is ConnectError.UnSupportMethod)
        val typedData = Recorder()
        adapter.signTypedData(address, "{}", typedData, null)
        assertTrue("${typedData.error}", typedData.error is ConnectError.UnSupportMethod)
    }

    /** The reply with one byte of its encrypted data changed. */
    private fun altered(answer: Uri): Uri {
        // Clearing the query and appending every parameter again in order keeps the Uri the same
        // except for data.
        val builder = answer.buildUpon().clearQuery()
        for (name in answer.queryParameterNames) {
            var value = answer.getQueryParameter(name)!!
            if (name == "data") {
                // Changing a byte of the authenticated box makes it fail to open; toByte() wraps a
                // first byte of 127 to -128.
                value = Base58Utils.encode(Base58Utils.decode(value).also { it[0] = (it[0] + 1).toByte() })
            }
            builder.appendQueryParameter(name, value)
        }
        return builder.build()
    }

    @Test
    fun aReplyThatDoesNotOpenGivesError100000() {
        val connecting = Recorder()
        adapter.connect<ConnectConfig>(null, connecting)
        // A corrupted connect reply must give code 100000 and store no account.
        reply(altered(phantom.answer(opened())))
        assertCustom(100000, null, connecting.error)
        assertTrue(adapter.getAccounts().isEmpty())

        // A clean connect is needed now, because the failed one stored nothing to sign with.
        val address = connect()
        val signing = Recorder()
        adapter.signMessage(address, message, signing)
        reply(altered(phantom.answer(opened())))
        assertCustom(100000, null, signing.error)
        assertNull(signing.signed)
    }
}
