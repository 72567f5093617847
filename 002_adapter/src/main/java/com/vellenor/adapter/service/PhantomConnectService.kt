/*
 * Runs request and reply round trips with an external wallet app over deep links. Each public call
 * builds a URI, opens it through an ACTION_VIEW intent and registers setResultUri to receive the
 * redirect. connect creates a fresh key pair and keeps it in connectAccountInfo until the reply
 * arrives. The reply is then decrypted with that secret key, and the account is stored through
 * AccountDao. The other calls load a stored account into logicAccount, encrypt a JSON payload
 * carrying its session with a shared box and a new nonce, and decrypt the reply with the same
 * account. A single phantomCallback field holds the pending request, so each call overwrites the
 * one before it.
 */
package com.vellenor.adapter.service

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

object PhantomConnectService {

    /**
     * Each request URI appends the action name to this base after a slash, and setResultUri relies
     * on that name coming back at the end of the redirect path.
     */
    private const val baseUrl: String = "https://phantom.app/ul/v1"

    /**
     * Key pair generated by connect, kept until the connect reply arrives, when its secret key
     * opens the reply and the same object is marked connected and saved.
     */
    private var connectAccountInfo: AccountInfo? = null

    /**
     * Account for the current non-connect request, set by each lookup and read again in
     * setResultUri to decrypt the reply, so it must still hold the same account when the redirect
     * comes back.
     */
    var logicAccount: AccountInfo? = null

    /**
     * Callback for the single pending request, stored with its output type widened to
     * PhantomOutput so one field serves every action.
     */
    private var phantomCallback: PhantomServiceCallback<PhantomOutput>? = null

    /**
     * build uri for connect url schemes
     */
    private fun buildUri(path: String, publicKey: String): Uri {
        // Example: path "signMessage" gives base + "/signMessage" with the given public key and
        // redirect_link = ConnectManager.redirectUrl + "signMessage", so the returned URI ends
        // with the action name before its query.
        return Uri.parse("${baseUrl}/${path}").buildUpon()
            .appendQueryParameter("dapp_encryption_public_key", publicKey)
            .appendQueryParameter("redirect_link", ConnectManager.redirectUrl + path).build()
    }

    /**
     * start connect url schemes intent
     */
    private fun startIntentWithURI(uri: Uri) {
        Log.d("PhantomConnectService", "startIntentWithURI: $uri")
        val context = ConnectManager.context
        val intent = Intent().apply {
            action = Intent.ACTION_VIEW
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            data = uri
        }
        // FLAG_ACTIVITY_NEW_TASK is added because the context comes from ConnectManager and is not
        // necessarily an Activity.
        context.startActivity(intent)
        // Registers the handler that forwards the redirect URI to setResultUri, which turns it
        // into a callback result.
        ConnectManager.handleRedirectResult {
            setResultUri(it)
        }
    }

    /**
     * handle intent result
     */
    internal fun setResultUri(uri: Uri?) {
        // Error parameters are checked first; a non-empty errorCode is parsed as an Int and
        // reported as a failure, returning before any action parsing or decryption.
        val errorCode = uri?.getQueryParameter("errorCode")
        val errorMessage = uri?.getQueryParameter("errorMessage")
        if (null != errorCode && errorCode.isNotEmpty()) {
            phantomCallback?.failure(PhantomServiceError(errorMessage!!, errorCode.toInt()))
            return
        }
        // Takes the text between the last "/" and the last "?", e.g.
        // ".../signMessage?nonce=..&data=.." yields "signMessage", which must equal a
        // PhantomAction name for any branch to run.
        val action = uri.toString().substring(uri.toString().lastIndexOf("/") + 1, uri.toString().lastIndexOf("?"))
        when {
            // Connect reply: the box is built from the wallet's encryption public key sent in the
            // reply and the secret key generated in connect, so only this pending connect can open
            // it.
            action == PhantomAction.connect.name -> {
                val secretKey = connectAccountInfo!!.secretKey
                val nonce = uri?.getQueryParameter("nonce")!!
                val data = uri.getQueryParameter("data")!!
                val phantomEncryptionPublicKey = uri.getQueryParameter("phantom_encryption_public_key")!!
                // data and nonce arrive as Base58 strings and are decoded to bytes before the box
                // opens them.
                val messageBytes = TweetNacl.getBox(phantomEncryptionPublicKey, secretKey).open(
                    Base58Utils.decode(data),
                    Base58Utils.decode(nonce)
                )
                val decryptData = String(messageBytes)
                // The decrypted text is JSON holding the wallet account's public_key and the
                // session token that later requests must send back.
                val jsonNode = JSONObject(decryptData)
                val publicKey: String = jsonNode.getString("public_key")
                val session: String = jsonNode.getString("session")
                // Records the returned key, session and wallet encryption key on the account
                // before it is saved, so later lookups through AccountDao carry them.
                connectAccountInfo!!.connected(publicKey, session, phantomEncryptionPublicKey)
                AccountDao.addAccount(connectAccountInfo!!)
                phantomCallback?.success(ConnectOutput(publicKey))
            }
            // Disconnect reply carries no decrypted data; success is reported, then the stored
            // account keyed by logicAccount's public key is removed.
            action == PhantomAction.disconnect.name -> {
                phantomCallback?.success(DisConnectOutput(true))
                AccountDao.delAccount(logicAccount!!.publicKey)
            }
            action == PhantomAction.signMessage.name -> {
                val nonce = uri?.getQueryParameter("nonce")!!
                val data = uri.getQueryParameter("data")!!
                // Shared box from the stored wallet key and this account's secret key, the same
                // pairing used to encrypt the request.
                val messageBytes = TweetNacl.getSharedBox(logicAccount!!.otherPublicKey, logicAccount!!.secretKey).open(
                    Base58Utils.decode(data),
                    Base58Utils.decode(nonce)
                )
                val decryptData = String(messageBytes)
                val jsonNode = JSONObject(decryptData)
                // The signature string is passed on as received, without decoding.
                val signature = jsonNode.getString("signature")
                phantomCallback?.success(SignMessageOutput(signature))
            }
            action == PhantomAction.signTransaction.name -> {
                val nonce = uri?.getQueryParameter("nonce")!!
                val data = uri.getQueryParameter("data")!!
                val messageBytes = TweetNacl.getSharedBox(logicAccount!!.otherPublicKey, logicAccount!!.secretKey).open(
                    Base58Utils.decode(data),
                    Base58Utils.decode(nonce)
                )
                val decryptData = String(messageBytes)
                val jsonNode = JSONObject(decryptData)
                // The signed transaction is read from the "transaction" field and passed on as a
                // string.
                val transactions = jsonNode.getString("transaction")
                phantomCallback?.success(SignTransactionOutput(transactions))
            }
            action == PhantomAction.signAllTransactions.name -> {
                val nonce = uri?.getQueryParameter("nonce")!!
                val data = uri.getQueryParameter("data")!!
                val messageBytes = TweetNacl.getSharedBox(logicAccount!!.otherPublicKey, logicAccount!!.secretKey).open(
                    Base58Utils.decode(data),
                    Base58Utils.decode(nonce)
                )
                val decryptData = String(messageBytes)
                // Parsed with Gson into TransactionsResp rather than JSONObject, because the
                // result is a list of transactions.
                val transactionsResp = GsonUtils.fromJson(decryptData, TransactionsResp::class.java)
                phantomCallback?.success(SignAllTransactionsOutput(transactionsResp.transactions))
            }
            action == PhantomAction.signAndSendTransaction.name -> {
                val nonce = uri?.getQueryParameter("nonce")!!
                val data = uri.getQueryParameter("data")!!
                val messageBytes = TweetNacl.getSharedBox(logicAccount!!.otherPublicKey, logicAccount!!.secretKey).open(
                    Base58Utils.decode(data),
                    Base58Utils.decode(nonce)
                )
                val decryptData = String(messageBytes)
                val jsonNode = JSONObject(decryptData)
                // Signature of the sent transaction, read from the same field name as a signed
                // message.
                val signature = jsonNode.getString("signature")
                phantomCallback?.success(SignAndSendTransactionOutput(signature))
            }
        }
        // Clears the pending callback once a non-error reply has been dispatched, even if the
        // action matched no branch.
        phantomCallback = null
    }

    @Suppress("UNCHECKED_CAST")
    fun connect(phantomCallback: PhantomServiceCallback<ConnectOutput>) {
        // The unchecked cast works at runtime because of erasure; setResultUri hands this callback
        // only a ConnectOutput for the connect action.
        this.phantomCallback = phantomCallback as PhantomServiceCallback<PhantomOutput>
        // A new key pair for each connect; its public key goes out as dapp_encryption_public_key,
        // and the secret stays in connectAccountInfo.
        val keyPair = TweetNacl.generateKeyPair()
        connectAccountInfo = AccountInfo(publicKey = keyPair.publicKey, secretKey = keyPair.secretKey)
        val url = buildUri(PhantomAction.connect.name, keyPair.publicKey).buildUpon()
            .appendQueryParameter("app_url", ConnectManager.dAppData.url).appendQueryParameter(
            "cluster", when (ConnectManager.chainId) {
                // chainId 102 maps to "testnet", 103 to "devnet", and any other value to
                // "mainnet-beta".
                102 -> "testnet"
                103 -> "devnet"
                else -> "mainnet-beta"
            }
        ).build()
        startIntentWithURI(url)
    }

    @Suppress("UNCHECKED_CAST")
    fun disconnect(publicAddress: String, phantomCallback: PhantomServiceCallback<DisConnectOutput>) {
        // A missing account fails at once with code -1; no intent is launched, and the stored
        // callback is left unchanged.
        logicAccount = AccountDao.getAccount(publicAddress)
        if (logicAccount == null) {
            phantomCallback.failure(PhantomServiceError("Account not found", -1))
            return
        }
        this.phantomCallback = phantomCallback as PhantomServiceCallback<PhantomOutput>
        // The nonce is a Base58 string: decoded to bytes for sealing, and sent unchanged as a
        // query parameter so the wallet can open the payload.
        val nonce = TweetNacl.getNonce()
        val sharedSecret = TweetNacl.getSharedBox(logicAccount!!.otherPublicKey, logicAccount!!.secretKey)
        // The disconnect payload carries only the session token obtained at connect time.
        val payload = hashMapOf(
            "session" to logicAccount!!.session
        )
        val payloadStr = GsonUtils.toJson(payload)
        val encryptedPayload = Base58Utils.encode(
            sharedSecret.box(payloadStr.toByteArray(), Base58Utils.decode(nonce))
        )
        // The account's own public key is sent as dapp_encryption_public_key so the wallet can
        // derive the same shared key.
        val uri = buildUri(PhantomAction.disconnect.name, logicAccount!!.publicKey).buildUpon()
            .appendQueryParameter("nonce", nonce)
            .appendQueryParameter("payload", encryptedPayload)
            .build()
        startIntentWithURI(uri)
    }

    @Suppress("UNCHECKED_CAST")
    fun signMessage(
        publicAddress: String,
        message: String,
        phantomCallback: PhantomServiceCallback<SignMessageOutput>
    ) {
        // Same lookup as disconnect; logicAccount stays set for setResultUri to open the signature
        // reply.
        logicAccount = AccountDao.getAccount(publicAddress)
        if (logicAccount == null) {
            phantomCallback.failure(PhantomServiceError("Account not found", -1))
            return
        }
        this.phantomCallback = phantomCallback as PhantomServiceCallback<PhantomOutput>
        val sharedSecret = TweetNacl.getSharedBox(logicAccount!!.otherPublicKey, logicAccount!!.secretKey)
        val nonce = TweetNacl.getNonce()
        // The payload pairs the session token with the message, serialized to JSON by Gson and
        // then sealed.
        val payload = hashMapOf(
            "session" to logicAccount!!.session,
            "message" to message
        )
        val payloadStr = GsonUtils.toJson(payload)
        val encryptedPayload = Base58Utils.encode(
            sharedSecret.box(payloadStr.toByteArray(), Base58Utils.decode(nonce))
        )
        val uri = buildUri(PhantomAction.signMessage.name, logicAccount!!.publicKey).buildUpon()
            .appendQueryParameter("nonce", nonce).appendQueryParameter("payload", encryptedPayload).build()
        startIntentWithURI(uri)
    }

    @Suppress("UNCHECKED_CAST")
    fun signTransaction(
        publicAddress: String,
        transaction: String,
        phantomCallback: PhantomServiceCallback<SignTransactionOutput>
    ) {
        // Same flow as signMessage, with the transaction string in place of the message.
        logicAccount = AccountDao.getAccount(publicAddress)
        if (logicAccount == null) {
            phantomCallback.failure(PhantomServiceError("Account not found", -1))
            return
        }
        this.phantomCallback = phantomCallback as PhantomServiceCallback<PhantomOutput>
        val sharedSecret = TweetNacl.getSharedBox(logicAccount!!.otherPublicKey, logicAccount!!.secretKey)
        val nonce = TweetNacl.getNonce()
        // The transaction string is placed in the payload unchanged; any encoding must already be
        // applied by the caller.
        val payload = hashMapOf(
            "session" to logicAccount!!.session,
            "transaction" to transaction
        )
        val payloadStr = GsonUtils.toJson(payload)
        val encryptedPayload = Base58Utils.encode(
            sharedSecret.box(payloadStr.toByteArray(), Base58Utils.decode(nonce))
        )
        val uri = buildUri(PhantomAction.signTransaction.name, logicAccount!!.publicKey).buildUpon()
            .appendQueryParameter("nonce", nonce).appendQueryParameter("payload", encryptedPayload).build()
        startIntentWithURI(uri)
    }

    @Suppress("UNCHECKED_CAST")
    fun signAllTransaction(
        publicAddress: String,
        transaction: List<String>,
        phantomCallback: PhantomServiceCallback<SignAllTransactionsOutput>
    ) {
        // Same flow for a batch of transactions, answered through the signAllTransactions branch
        // of setResultUri.
        logicAccount = AccountDao.getAccount(publicAddress)
        if (logicAccount == null) {
            phantomCallback.failure(PhantomServiceError("Account not found", -1))
            return
        }
        this.phantomCallback = phantomCallback as PhantomServiceCallback<PhantomOutput>
        val sharedSecret = TweetNacl.getSharedBox(logicAccount!!.otherPublicKey, logicAccount!!.secretKey)
        val nonce = TweetNacl.getNonce()
        // Gson serializes the list as a JSON array under "transactions", plural, unlike the
        // single-transaction calls.
        val payload = hashMapOf(
            "session" to logicAccount!!.session,
            "transactions" to transaction
        )
        val payloadStr = GsonUtils.toJson(payload)
        val encryptedPayload = Base58Utils.encode(
            sharedSecret.box(payloadStr.toByteArray(), Base58Utils.decode(nonce))
        )
        val uri = buildUri(PhantomAction.signAllTransactions.name, logicAccount!!.publicKey).buildUpon()
            .appendQueryParameter("nonce", nonce).appendQueryParameter("payload", encryptedPayload).build()
        startIntentWithURI(uri)
    }

    @Suppress("UNCHECKED_CAST")
    fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        phantomCallback: PhantomServiceCallback<SignAndSendTransactionOutput>
    ) {
        // Same flow as signTransaction, but the reply carries a signature rather than the signed
        // transaction.
        logicAccount = AccountDao.getAccount(publicAddress)
        if (logicAccount == null) {
            phantomCallback.failure(PhantomServiceError("Account not found", -1))
            return
        }
        this.phantomCallback = phantomCallback as PhantomServiceCallback<PhantomOutput>
        val sharedSecret = TweetNacl.getSharedBox(logicAccount!!.otherPublicKey, logicAccount!!.secretKey)
        val nonce = TweetNacl.getNonce()
        val payload = hashMapOf(
            "session" to logicAccount!!.session,
            "transaction" to transaction
        )
        val payloadStr = GsonUtils.toJson(payload)
        val encryptedPayload = Base58Utils.encode(
            sharedSecret.box(payloadStr.toByteArray(), Base58Utils.decode(nonce))
        )
        // The action name in the path selects the signAndSendTransaction branch when the redirect
        // returns.
        val uri = buildUri(PhantomAction.signAndSendTransaction.name, logicAccount!!.publicKey).buildUpon()
            .appendQueryParameter("nonce", nonce).appendQueryParameter("payload", encryptedPayload).build()
        startIntentWithURI(uri)
    }
}
