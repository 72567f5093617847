/*
 * Runs a deep-link request and reply exchange with an external wallet app. Each public call stores
 * its callback, builds a URI under the fixed base path, starts it as a VIEW intent and registers
 * setResultUri to handle the redirect. connect creates a fresh key pair in connectAccountInfo,
 * opens the wallet's reply with that secret key, and saves the connected account through
 * AccountDao. The signing calls load a saved account into logicAccount, encrypt a JSON payload
 * with that account's shared box and a new nonce, and setResultUri decrypts the reply with the
 * same account. The callback and account live in shared fields, so a new call overwrites those of
 * any earlier request still waiting for its reply.
 */
package com.vellenor.adapter.service

import android.content.Intent
import android.net.Uri
import android.util.Log
import com.connect.common.ConnectManager
import com.particle.base.utils.Base58Utils
import com.particle.base.utils.GsonUtils
import com.vellenor.adapter.model.AccountDao
import com.vellenor.adapter.model.AccountInfo
import com.vellenor.adapter.model.TransactionsResp
import com.vellenor.adapter.tools.TweetNacl
import org.json.JSONObject

object PhantomConnectService {
    /**
     * Callback of the pending request. It is cast to the base output type so that one field can
     * serve every request kind. setResultUri clears it only after it handles a reply without an
     * exception.
     */
    private var phantomCallback: PhantomServiceCallback<PhantomOutput>? = null
    /**
     * Key pair made by connect. setResultUri needs its secret key to open the connect reply, then
     * marks it connected and saves it.
     */
    private var connectAccountInfo: AccountInfo? = null
    /**
     * Account picked by the last signing or disconnect call. setResultUri takes its stored keys to
     * open signing replies and its publicKey in the "disconnect" branch.
     */
    var logicAccount: AccountInfo? = null

    private const val baseUrl = "https://phantom.app/ul/v1"

    /**
     * For path "signMessage" this gives the base URL plus "/signMessage", the dapp key, and a
     * redirect link of ConnectManager.redirectUrl followed by "signMessage". setResultUri reads
     * that trailing method name back out of the returned URI.
     */
    private fun buildUri(path: String, publicKey: String): Uri {
        return Uri
            .parse("$baseUrl/${path}").buildUpon()
            .appendQueryParameter("dapp_encryption_public_key", publicKey)
            .appendQueryParameter("redirect_link", ConnectManager.redirectUrl + path)
            .build()
    }

    /**
     * The context comes from ConnectManager and need not be an activity, so NEW_TASK is added, as
     * Android requires when starting an activity from a non-activity context.
     */
    private fun startIntentWithURI(uri: Uri) {
        Log.d("PhantomConnectService", "startIntentWithURI: $uri")
        val context = ConnectManager.context
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = uri
        context.startActivity(intent)
        // The redirect handler is registered on every launch, so whichever request launched last
        // receives the wallet's reply.
        ConnectManager.handleRedirectResult {
            setResultUri(it)
        }
    }

    /**
     * Every reply is routed here. An error reply is checked first, then the method name picks how
     * the data is decrypted and which output type the callback gets.
     */
    internal fun setResultUri(uri: Uri?) {
        try {
            val errorCode = uri?.getQueryParameter("errorCode")
            val errorMessage = uri?.getQueryParameter("errorMessage")
            // An errorCode of "4001" reports failure(errorMessage, 4001) and returns before the
            // callback is cleared. A non-numeric code makes toInt throw, and the catch reports it
            // instead.
            if (errorCode?.isNotEmpty() == true) {
                phantomCallback?.failure(PhantomServiceError(errorMessage as String, errorCode.toInt()))
                return
            }
            // For a URI ending in ".../signMessage?nonce=a&data=b", the substring between the last
            // "/" and the last "?" is "signMessage". A URI with no "?" makes substring throw, and
            // the catch reports that.
            val path = uri.toString()
            // The request method is the last path segment before the query string
            when (path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("?"))) {
                "connect" -> {
                    // The reply is opened with the wallet's encryption key, taken from the query,
                    // and the session secret key. That wallet key is then passed to connected
                    // together with the account key and the session.
                    val secretKey = connectAccountInfo!!.secretKey
                    val nonce = uri?.getQueryParameter("nonce") as String
                    val data = uri.getQueryParameter("data") as String
                    val publicKey = uri.getQueryParameter("phantom_encryption_public_key") as String

                    val decodedData = TweetNacl.getBox(
                        publicKey, secretKey
                    ).open(
                        Base58Utils.decode
                            (data), Base58Utils.decode(nonce)
                    )
                    // A null result from open throws on "!!" here, and the catch reports it as a
                    // failure.
                    val resp = JSONObject(String(decodedData!!))
                    val accountPublicKey = resp.getString("public_key")
                    val session = resp.getString("session")
                    connectAccountInfo!!.connected(accountPublicKey, session, publicKey)
                    AccountDao.addAccount(connectAccountInfo!!)
                    // The caller receives the wallet's account key, not the encryption key used
                    // for the box.
                    this@PhantomConnectService.phantomCallback
                        ?.success(ConnectOutput(publicKey = accountPublicKey))
                }

                "signMessage" -> {
                    val nonce = uri?.getQueryParameter("nonce") as String
                    val data = uri.getQueryParameter("data") as String
                    // Each signing branch opens the data with the shared box built from
                    // logicAccount's stored wallet key and secret key. Only the JSON field that is
                    // read differs between them.
                    this@PhantomConnectService.logicAccount!!.let {
                        val resp = JSONObject(
                            String(
                                TweetNacl.getSharedBox(it.otherPublicKey, it.secretKey)
                                    .open(
                                        Base58Utils.decode
                                            (data), Base58Utils.decode(nonce)
                                    )
                            )
                        )
                        val signature = resp.getString("signature")
                        this.phantomCallback?.success(SignMessageOutput(signature))
                    }

                }

                "signTransaction" -> {
                    val nonce = uri?.getQueryParameter("nonce") as String
                    val data = uri.getQueryParameter("data") as String
                    this.logicAccount!!.let {
                        val resp = JSONObject(
                            String(
                                TweetNacl.getSharedBox(it.otherPublicKey, it.secretKey)
                                    .open(
                                        Base58Utils.decode
                                            (data), Base58Utils.decode(nonce)
                                    )
                            )
                        )
                        val transaction = resp.getString("transaction")
                        this.phantomCallback?.success(SignTransactionOutput(transaction))
                    }

                }

                "signAndSendTransaction" -> {
                    val nonce = uri?.getQueryParameter("nonce") as String
                    val data = uri.getQueryParameter("data") as String
                    this.logicAccount!!.let {
                        val resp = JSONObject(
                            String(
                                TweetNacl.getSharedBox(it.otherPublicKey, it.secretKey)
                                    .open(
                                        Base58Utils.decode
                                            (data), Base58Utils.decode(nonce)
                                    )
                            )
                        )
                        val signature = resp.getString("signature")
                        this.phantomCallback?.success(SignAndSendTransactionOutput(signature))
                    }

                }

                "signAllTransactions" -> {
                    val nonce = uri?.getQueryParameter("nonce") as String
                    val data = uri.getQueryParameter("data") as String
                    this@PhantomConnectService.logicAccount!!.let {
                        // This reply holds a list, so the decrypted text is parsed with Gson into
                        // TransactionsResp instead of a JSONObject.
                        val resp = String(
                            TweetNacl.getSharedBox(it.otherPublicKey, it.secretKey)
                                .open(
                                    Base58Utils.decode
                                        (data), Base58Utils.decode(nonce)
                                )
                        )
                        val transactions: TransactionsResp =
                            GsonUtils.fromJson(resp, TransactionsResp::class.java)
                        this.phantomCallback?.success(
                            SignAllTransactionsOutput(transactions.transactions)
                        )
                    }

                }

                "disconnect" -> {
                    // Success is reported before the saved account is deleted.
                    this.phantomCallback?.success(DisConnectOutput(true))
                    AccountDao.delAccount(logicAccount!!.publicKey)

                }
            }
            // This is reached after any method name, including one that matches no branch. A later
            // redirect then finds no callback to call.
            this@PhantomConnectService.phantomCallback = null
        } catch (e: Exception) {
            // Any exception, such as a missing query value or a failed decryption, is reported
            // with code 100000. The callback stays set on this path.
            e.printStackTrace()
            this.phantomCallback?.failure(
                PhantomServiceError(
                    e.message ?: "Unknown error", 100000
                )
            )
        }

    }

    @Suppress("UNCHECKED_CAST")
    fun connect(phantomCallback: PhantomServiceCallback<ConnectOutput>) {
        // The cast is unchecked. The output object is chosen by the reply's method name, so it
        // fits the caller's type only when the reply answers this request.
        this.phantomCallback = phantomCallback as PhantomServiceCallback<PhantomOutput>
        // A new key pair is made on every connect. The public key goes into the URI and the secret
        // key stays in connectAccountInfo.
        val pair = TweetNacl.generateKeyPair()
        this.connectAccountInfo = AccountInfo(
            publicKey = pair.publicKey,
            secretKey = pair.secretKey,
        )
        val uri = buildUri("connect", pair.publicKey)
        // chainId 102 selects "testnet", 103 selects "devnet", and any other value keeps
        // "mainnet-beta".
        var cluster = "mainnet-beta"
        if (ConnectManager.chainId == 102L) {
            cluster = "testnet"
        } else if (ConnectManager.chainId == 103L) {
            cluster = "devnet"
        }
        // Without dAppData this throws before anything is launched, but the callback and key pair
        // stored above remain set.
        ConnectManager.dAppData?.let {
            val connectUri = uri.buildUpon()
                .appendQueryParameter("app_url", it.url)
                .appendQueryParameter("cluster", cluster)
                .build()
            startIntentWithURI(connectUri)
        } ?: throw RuntimeException("DAppMetadata is null, please init with DAppMetadata")

    }

    /**
     * Acts only on local storage: the account is deleted and success reported at once, with no
     * wallet round trip. The callback is never stored in phantomCallback.
     */
    fun disconnect(publicAddress: String, phantomCallback: PhantomServiceCallback<DisConnectOutput>) {
        this.logicAccount = AccountDao.getAccount(publicAddress);
        if (this.logicAccount == null) {
            phantomCallback.failure(PhantomServiceError("Account not found", -1))
            return
        }
        AccountDao.delAccount(publicAddress)
        phantomCallback.success(DisConnectOutput(true));
    }

    @Suppress("UNCHECKED_CAST")
    fun signMessage(
        publicAddress: String, message: String, phantomCallback: PhantomServiceCallback<SignMessageOutput>
    ) {
        // When no saved account matches, this fails with -1 and returns before the callback is
        // stored. logicAccount is still left as null.
        this.logicAccount = AccountDao.getAccount(publicAddress);
        if (this.logicAccount == null) {
            phantomCallback.failure(PhantomServiceError("Account not found", -1))
            return
        }
        this.phantomCallback = phantomCallback as PhantomServiceCallback<PhantomOutput>
        val box = TweetNacl.getSharedBox(
            this.logicAccount!!.otherPublicKey, this.logicAccount!!.secretKey
        )
        // The nonce is a base58 string. It is decoded for boxing and sent unchanged in the query
        // so the wallet can open the payload.
        val nonce = TweetNacl.getNonce()
        // Gson turns this map into JSON holding session and message. It is boxed, base58-encoded
        // and sent as "payload".
        val params = hashMapOf<String, String?>(
            "session" to this.logicAccount!!.session, "message" to message
        )
        val payload = GsonUtils.toJson(params)
        val encData = box.box(payload.toByteArray(), Base58Utils.decode(nonce))
        // dapp_encryption_public_key carries the saved account's own public key, which is the
        // counterpart of the secret key used in the box.
        val uri = buildUri("signMessage", this.logicAccount!!.publicKey).buildUpon()
            .appendQueryParameter("nonce", nonce)
            .appendQueryParameter("payload", Base58Utils.encode(encData)).build()
        startIntentWithURI(uri)
    }

    @Suppress("UNCHECKED_CAST")
    fun signTransaction(
        publicAddress: String, transaction: String, phantomCallback: PhantomServiceCallback<SignTransactionOutput>
    ) {
        this.logicAccount = AccountDao.getAccount(publicAddress);
        if (this.logicAccount == null) {
            phantomCallback.failure(PhantomServiceError("Account not found", -1))
            return
        }
        this.phantomCallback = phantomCallback as PhantomServiceCallback<PhantomOutput>
        val box = TweetNacl.getSharedBox(
            this.logicAccount!!.otherPublicKey, this.logicAccount!!.secretKey
        )
        val nonce = TweetNacl.getNonce()
        // Same flow as signMessage, with the transaction string under "transaction"; the reply is
        // handled in the "signTransaction" branch.
        val params = hashMapOf(
            "session" to this.logicAccount!!.session, "transaction" to transaction
        )
        val payload = GsonUtils.toJson(params)
        val encData = box.box(payload.toByteArray(), Base58Utils.decode(nonce))
        val uri = buildUri("signTransaction", this.logicAccount!!.publicKey).buildUpon()
            .appendQueryParameter("nonce", nonce)
            .appendQueryParameter("payload", Base58Utils.encode(encData)).build()
        startIntentWithURI(uri)
    }

    @Suppress("UNCHECKED_CAST")
    fun signAllTransaction(
        publicAddress: String,
        transaction: List<String>,
        phantomCallback: PhantomServiceCallback<SignAllTransactionsOutput>
    ) {
        this.logicAccount = AccountDao.getAccount(publicAddress);
        if (this.logicAccount == null) {
            phantomCallback.failure(PhantomServiceError("Account not found", -1))
            return
        }
        this.phantomCallback = phantomCallback as PhantomServiceCallback<PhantomOutput>
        val box = TweetNacl.getSharedBox(
            this.logicAccount!!.otherPublicKey, this.logicAccount!!.secretKey
        )
        val nonce = TweetNacl.getNonce()
        // The transaction list goes as a JSON array under "transactions", where the wallet reads
        // it.
        val params = hashMapOf(
            "session" to this.logicAccount!!.session, "transactions" to transaction
        )
        // The encrypted payload must use the same nonce sent in the query, or the wallet cannot
        // open it.
        val payload = GsonUtils.toJson(params)
        val encData = box.box(payload.toByteArray(), Base58Utils.decode(nonce))
        val uri = buildUri("signAllTransactions", this.logicAccount!!.publicKey).buildUpon()
            .appendQueryParameter("nonce", nonce)
            .appendQueryParameter("payload", Base58Utils.encode(encData)).build()
        startIntentWithURI(uri)
    }

    @Suppress("UNCHECKED_CAST")
    fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        phantomCallback: PhantomServiceCallback<SignAndSendTransactionOutput>
    ) {
        this.logicAccount = AccountDao.getAccount(publicAddress)
        if (this.logicAccount == null) {
            phantomCallback.failure(PhantomServiceError("Account not found", -1))
            return
        }
        this.phantomCallback = phantomCallback as PhantomServiceCallback<PhantomOutput>
        val box = TweetNacl.getSharedBox(
            this.logicAccount!!.otherPublicKey,
            this.logicAccount!!.secretKey
        )
        // A new nonce is made for every request, so the same box never encrypts two payloads with
        // one nonce.
        val nonce = TweetNacl.getNonce()
        val params = hashMapOf(
            "session" to this.logicAccount!!.session,
            "transaction" to transaction
        )
        val payload = GsonUtils.toJson(params)
        val encData = box.box(payload.toByteArray(), Base58Utils.decode(nonce))
        // The "signAndSendTransaction" reply branch reads "signature" instead of a signed
        // transaction.
        val uri = buildUri("signAndSendTransaction", this.logicAccount!!.publicKey).buildUpon()
            .appendQueryParameter("nonce", nonce)
            .appendQueryParameter("payload", Base58Utils.encode(encData)).build()
        startIntentWithURI(uri)
    }
}
