/*
 * Drives a wallet through deep links: each request builds a URI, opens it with a VIEW intent, and
 * the reply comes back as a redirect URI that setResultUri decrypts and routes to the waiting
 * callback. connect() creates a fresh key pair, and its reply supplies the wallet's encryption key
 * and a session, which are stored through AccountDao. The signing methods look that account up
 * again by address, encrypt a JSON payload with a box built from the stored keys, and keep the
 * account in logicAccount for the reply. The object has one callback slot and one logicAccount, so
 * only one request at a time can receive a reply, and connect must succeed before any signing call
 * can find its account.
 */
package com.vellenor.adapter.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.connect.common.ConnectManager
import com.connect.common.utils.Base58Utils
import com.connect.common.utils.GsonUtils
import com.vellenor.adapter.model.AccountDao
import com.vellenor.adapter.model.AccountInfo
import com.vellenor.adapter.model.TransactionsResp
import com.vellenor.adapter.tools.TweetNacl
import org.json.JSONObject
import java.util.HashMap

object PhantomConnectService {

    /**
     * Base for every request; buildUri appends the action name as the last path segment.
     */
    private const val baseUrl = "https://phantom.app/ul/v1"

    /**
     * Callback of the pending request, stored through an unchecked cast to the common output type.
     * A new request overwrites an unanswered one, and it is cleared after a reply is dispatched
     * without error.
     */
    private var phantomCallback: PhantomServiceCallback<PhantomOutput>? = null

    // connect()时临时引用
    private var connectAccountInfo: AccountInfo? = null


    /**
     * For path "signMessage" this gives
     * base/signMessage?dapp_encryption_public_key=<key>&redirect_link=<redirectUrl>signMessage.
     * The redirect link ends with the action name, which setResultUri later reads back from the
     * returned URI to pick its branch.
     */
    private fun buildUri(path: String, publicKey: String): Uri {
        return Uri.parse("$baseUrl/$path").buildUpon()
            .appendQueryParameter("dapp_encryption_public_key", publicKey)
            .appendQueryParameter("redirect_link", "${ConnectManager.redirectUrl}${path}")
            .build()
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an Activity. If no
     * app can handle the URI, Android's startActivity throws, and the redirect handler is never
     * registered.
     */
    private fun startIntentWithURI(uri: Uri) {
        Log.d("PhantomConnectService", "startIntentWithURI: $uri")
        val context: Context = ConnectManager.context
        val intent = Intent().apply {
            action = Intent.ACTION_VIEW
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            data = uri
        }
        context.startActivity(intent)
        ConnectManager.handleRedirectResult { setResultUri(it) }
    }

    /**
     * Checks for an error first, then selects the action by the URI's last path segment, decrypts
     * the reply, and builds the matching output for the stored callback.
     */
    internal fun setResultUri(uri: Uri?) {
        try {
            val errorCode = uri?.getQueryParameter("errorCode")
            val errorMessage = uri?.getQueryParameter("errorMessage")
            // errorCode must parse as an Int. Otherwise toInt throws, and the catch below reports
            // it with code 100000.
            if (errorCode != null && errorCode.isNotEmpty()) {
                phantomCallback?.failure(PhantomServiceError(errorMessage as String, errorCode.toInt()))
                return
            }
            // the action name is the last path segment before the query string
            val host = uri.toString().substring(
                uri.toString().lastIndexOf("/") + 1,
                uri.toString().lastIndexOf("?")
            )
            // For ".../signMessage?nonce=..&data=.." the segment is "signMessage". Without a "?"
            // the second index is -1, substring throws, and the catch reports it. A name that
            // matches no branch runs nothing, and the callback is still cleared.
            when (host) {
                PhantomAction.connect.name -> {
                    // Uses the key pair made in connect(). The wallet's
                    // phantom_encryption_public_key plus our secret key give the box that opens
                    // data with nonce. The decrypted JSON gives the wallet public_key and a
                    // session, which are kept on the account and saved so later requests can find
                    // it.
                    val accountInfo = connectAccountInfo!!
                    val secretKey = accountInfo.secretKey
                    val nonce = uri?.getQueryParameter("nonce") as String
                    val data = uri?.getQueryParameter("data") as String
                    val userPublicKey = uri?.getQueryParameter("phantom_encryption_public_key") as String
                    val sharedKey = TweetNacl.getBox(userPublicKey, secretKey)
                    val result = sharedKey.open(Base58Utils.decode(data), Base58Utils.decode(nonce))
                    val jsonData = JSONObject(String(result))
                    val publicKey = jsonData.getString("public_key")
                    val session = jsonData.getString("session")
                    accountInfo.connected(publicKey, session, userPublicKey)
                    AccountDao.addAccount(accountInfo)
                    phantomCallback?.success(ConnectOutput(publicKey))
                }

                PhantomAction.disconnect.name -> {
                    phantomCallback?.success(DisConnectOutput(true))
                    // Reports success before deleting the stored account, so a failure in
                    // delAccount reaches the catch after success was already delivered.
                    AccountDao.delAccount(logicAccount!!.publicKey)
                }

                PhantomAction.signMessage.name -> {
                    val nonce = uri?.getQueryParameter("nonce") as String
                    val data = uri?.getQueryParameter("data") as String
                    // The signing replies open with the same stored pair used to encrypt the
                    // request: the wallet's key saved at connect and this account's secret key.
                    val result = TweetNacl.getSharedBox(logicAccount!!.otherPublicKey, logicAccount!!.secretKey)
                        .open(Base58Utils.decode(data), Base58Utils.decode(nonce))
                    val signature = JSONObject(String(result)).getString("signature")
                    phantomCallback?.success(SignMessageOutput(signature))
                }

                PhantomAction.signTransaction.name -> {
                    val nonce = uri?.getQueryParameter("nonce") as String
                    val data = uri?.getQueryParameter("data") as String
                    val result = TweetNacl.getSharedBox(logicAccount!!.otherPublicKey, logicAccount!!.secretKey)
                        .open(Base58Utils.decode(data), Base58Utils.decode(nonce))
                    val transaction = JSONObject(String(result)).getString("transaction")
                    phantomCallback?.success(SignTransactionOutput(transaction))
                }

                PhantomAction.signAllTransactions.name -> {
                    val nonce = uri?.getQueryParameter("nonce") as String
                    val data = uri?.getQueryParameter("data") as String
                    val result = TweetNacl.getSharedBox(logicAccount!!.otherPublicKey, logicAccount!!.secretKey)
                        .open(Base58Utils.decode(data), Base58Utils.decode(nonce))
                    // Gson maps the decrypted JSON into TransactionsResp, and its transactions
                    // list is passed on unchanged.
                    val transactionList = GsonUtils.fromJson(String(result), TransactionsResp::class.java)
                    phantomCallback?.success(SignAllTransactionsOutput(transactionList.transactions))
                }

                PhantomAction.signAndSendTransaction.name -> {
                    val nonce = uri?.getQueryParameter("nonce") as String
                    val data = uri?.getQueryParameter("data") as String
                    val result = TweetNacl.getSharedBox(logicAccount!!.otherPublicKey, logicAccount!!.secretKey)
                        .open(Base58Utils.decode(data), Base58Utils.decode(nonce))
                    val signature = JSONObject(String(result)).getString("signature")
                    phantomCallback?.success(SignAndSendTransactionOutput(signature))
                }
            }
            // Clearing the slot makes a repeated redirect a no-op, because every callback call
            // above uses ?. and skips a null slot.
            phantomCallback = null
        } catch (e: Exception) {
            e.printStackTrace()
            // Decode, JSON, null-cast and !! failures all land here with code 100000, using the
            // exception message or "Unknown error".
            phantomCallback?.let { it.failure(PhantomServiceError(e.message ?: "Unknown error", 100000)) }
        }
    }

    /**
     * Set by each request method from AccountDao before launching the intent, and read by
     * setResultUri when the reply arrives.
     */
    var logicAccount: AccountInfo? = null

    /**
     * Each connect makes a new key pair, held in connectAccountInfo until the reply. chainId 102
     * maps to "testnet", 103 to "devnet", and any other value to "mainnet-beta".
     */
    fun connect(phantomCallback: PhantomServiceCallback<ConnectOutput>) {
        this.phantomCallback = phantomCallback as PhantomServiceCallback<PhantomOutput>
        val nacl = TweetNacl.generateKeyPair()
        connectAccountInfo = AccountInfo(nacl.publicKey, nacl.secretKey)
        val uri = buildUri(PhantomAction.connect.name, nacl.publicKey).buildUpon()
            .appendQueryParameter("app_url", ConnectManager.dAppData.url)
            .appendQueryParameter(
                "cluster",
                if (ConnectManager.chainId == 102) "testnet" else if (ConnectManager.chainId == 103) "devnet" else "mainnet-beta"
            )
            .build()
        startIntentWithURI(uri)
    }

    /**
     * Works only on local storage: it removes the stored account and reports success at once,
     * without opening the wallet.
     */
    fun disconnect(publicAddress: String, phantomCallback: PhantomServiceCallback<DisConnectOutput>) {
        logicAccount = AccountDao.getAccount(publicAddress)
        if (logicAccount == null) {
            phantomCallback.failure(PhantomServiceError("Account not found",-1))
            return
        }
        AccountDao.delAccount(publicAddress)
        phantomCallback.success( DisConnectOutput(true))
    }

    /**
     * Sends {"session", "message"} as JSON, encrypted with the shared box. The Base58 nonce is
     * decoded to bytes for sealing and sent as the same string, because the wallet needs that
     * exact nonce to open the payload. The account's publicKey is given as the dapp key.
     */
    fun signMessage(publicAddress: String, message: String, phantomCallback: PhantomServiceCallback<SignMessageOutput>) {
        logicAccount = AccountDao.getAccount(publicAddress)
        if (logicAccount == null) {
            phantomCallback.failure(PhantomServiceError("Account not found",-1))
            return
        }
        this.phantomCallback = phantomCallback as PhantomServiceCallback<PhantomOutput>
        val sharedBox = TweetNacl.getSharedBox(logicAccount!!.otherPublicKey, logicAccount!!.secretKey)
        val nonce = TweetNacl.getNonce()
        val payload = GsonUtils.toJson(HashMap<String, String>().apply {
            put("session", logicAccount!!.session)
            put("message", message)
        }).toByteArray()
        val encryptedPayload = sharedBox.box(payload, Base58Utils.decode(nonce))
        val uri =
            buildUri(PhantomAction.signMessage.name, logicAccount!!.publicKey).buildUpon()
                .appendQueryParameter("nonce", nonce)
                .appendQueryParameter("payload", Base58Utils.encode(encryptedPayload))
                .build()
        startIntentWithURI(uri)
    }

    /**
     * Same sequence as signMessage, with the transaction string under "transaction". The reply's
     * "transaction" field is delivered as the result.
     */
    fun signTransaction(publicAddress: String, transaction: String, phantomCallback: PhantomServiceCallback<SignTransactionOutput>) {
        logicAccount = AccountDao.getAccount(publicAddress)
        if (logicAccount == null) {
            phantomCallback.failure(PhantomServiceError("Account not found",-1))
            return
        }
        this.phantomCallback = phantomCallback as PhantomServiceCallback<PhantomOutput>
        val sharedBox = TweetNacl.getSharedBox(logicAccount!!.otherPublicKey, logicAccount!!.secretKey)
        val nonce = TweetNacl.getNonce()
        val payload = GsonUtils.toJson(HashMap<String, String>().apply {
            put("session", logicAccount!!.session)
            put("transaction", transaction)
        }).toByteArray()
        val encryptedPayload = sharedBox.box(payload, Base58Utils.decode(nonce))
        val uri =
            buildUri(PhantomAction.signTransaction.name, logicAccount!!.publicKey).buildUpon()
                .appendQueryParameter("nonce", nonce)
                .appendQueryParameter("payload", Base58Utils.encode(encryptedPayload))
                .build()
        startIntentWithURI(uri)
    }

    /**
     * The map is typed String to Any so Gson can write the list next to the session string.
     */
    fun signAllTransaction(publicAddress: String, transaction: List<String>, phantomCallback: PhantomServiceCallback<SignAllTransactionsOutput>) {
        logicAccount = AccountDao.getAccount(publicAddress)
        if (logicAccount == null) {
            phantomCallback.failure(PhantomServiceError("Account not found",-1))
            return
        }
        this.phantomCallback = phantomCallback as PhantomServiceCallback<PhantomOutput>
        val sharedBox = TweetNacl.getSharedBox(logicAccount!!.otherPublicKey, logicAccount!!.secretKey)
        val nonce = TweetNacl.getNonce()
        val payload = GsonUtils.toJson(HashMap<String, Any>().apply {
            put("session", logicAccount!!.session)
            // The list goes as a JSON array under "transactions", where the wallet reads it.
            put("transactions", transaction)
        }).toByteArray()
        val encryptedPayload = sharedBox.box(payload, Base58Utils.decode(nonce))
        val uri =
            buildUri(PhantomAction.signAllTransactions.name, logicAccount!!.publicKey).buildUpon()
                .appendQueryParameter("nonce", nonce)
                .appendQueryParameter("payload", Base58Utils.encode(encryptedPayload))
                .build()
        startIntentWithURI(uri)
    }

    /**
     * Same payload as signTransaction under a different action. The reply carries a "signature"
     * instead of a transaction.
     */
    fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        phantomCallback: PhantomServiceCallback<SignAndSendTransactionOutput>
    ) {
        logicAccount = AccountDao.getAccount(publicAddress)
        if (logicAccount == null) {
            phantomCallback.failure( PhantomServiceError("Account not found",-1))
            return
        }
        this.phantomCallback = phantomCallback as PhantomServiceCallback<PhantomOutput>
        val sharedBox = TweetNacl.getSharedBox(logicAccount!!.otherPublicKey, logicAccount!!.secretKey)
        val nonce = TweetNacl.getNonce()
        val payload = GsonUtils.toJson(HashMap<String, String>().apply {
            put("session", logicAccount!!.session)
            put("transaction", transaction)
        }).toByteArray()
        val encryptedPayload = sharedBox.box(payload, Base58Utils.decode(nonce))
        val uri =
            buildUri(PhantomAction.signAndSendTransaction.name, logicAccount!!.publicKey).buildUpon()
                .appendQueryParameter("nonce", nonce)
                .appendQueryParameter("payload", Base58Utils.encode(encryptedPayload))
                .build()
        startIntentWithURI(uri)
    }
}
