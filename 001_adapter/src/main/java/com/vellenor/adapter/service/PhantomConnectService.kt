/*
 * Drives a request-and-redirect exchange with a wallet app through deep links. Each public request
 * method stores the caller's callback, builds a URI under baseUrl carrying this side's encryption
 * public key and a redirect link, and opens it with an ACTION_VIEW intent; the URI that
 * ConnectManager hands back goes to setResultUri, which takes the action from its last path
 * segment, decrypts the reply and completes the stored callback. connect makes a fresh key pair
 * kept in connectAccountInfo until the answer arrives, then saves it through AccountDao; the sign
 * methods look that saved account up and keep it in logicAccount for the reply. A single
 * phantomCallback field is shared by all requests, so only one can be pending at a time.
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
     * Each action name is appended as a path segment to this base, for example baseUrl/connect.
     */
    private val baseUrl = "https://phantom.app/ul/v1"
    /**
     * Holds the callback of the request now in flight; every request method that gets past its
     * checks overwrites it, and setResultUri clears it after a handled reply, so a second request
     * sent before the first returns takes over the reply.
     */
    private var phantomCallback: PhantomServiceCallback<PhantomOutput>? = null
    /**
     * Key pair made by connect and read by the connect branch of setResultUri to open the reply;
     * it is then filled with the session and stored.
     */
    private var connectAccountInfo: AccountInfo? = null
    /**
     * Account chosen by the last account-based call; the reply branches open data with its
     * otherPublicKey and secretKey, so it must stay the same between sending a request and its
     * redirect.
     */
    var logicAccount: AccountInfo? = null

    /**
     * The redirect link ends with the same path as the request, for example the redirect URL
     * followed by signMessage, which is how setResultUri later recovers the action name from the
     * returned URI.
     */
    private fun buildUri(path:String,publicKey:String): Uri {
        return Uri.parse("$baseUrl/$path")
            .buildUpon()
            .appendQueryParameter("dapp_encryption_public_key", publicKey)
            .appendQueryParameter("redirect_link", ConnectManager.getRedirectUrl() + path)
            .build()
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the context from ConnectManager is
     * not an Activity.
     */
    private fun startIntentWithURI(uri:Uri){
        Log.d("PhantomConnectService", "startIntentWithURI: $uri")
        val context = ConnectManager.getContext()
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = uri
        context.startActivity(intent)

        // The handler is registered after the intent is sent; the lambda forwards whatever URI
        // ConnectManager passes back to setResultUri.
        ConnectManager.handleRedirectResult { resultUri ->
            setResultUri(resultUri)
        }
    }

    /**
     * A non-empty errorCode query ends the call with a failure built from errorMessage and the
     * code as an Int; otherwise the action name picks a branch that decodes the Base58 data and
     * nonce, opens them with a box and reads the result. Any exception on the way, such as a
     * missing parameter, a null errorMessage or a non-numeric errorCode, is caught and reported as
     * a failure.
     */
    internal fun setResultUri(uri: Uri?) {
        try{
            var errorCode = uri?.getQueryParameter("errorCode")
            var errorMessage = uri?.getQueryParameter("errorMessage")
            if (errorCode != null && errorCode.isNotEmpty()){
                phantomCallback?.failure(PhantomServiceError(errorMessage as String, errorCode.toInt()))
                return
            }

            // the action name is the last path segment before the query
            val startFlag = uri.toString().lastIndexOf("/")
            val endFlag = uri.toString().lastIndexOf("?")
            // For a URI ending in /signMessage?nonce=..&data=.., the last slash and the question
            // mark bracket signMessage; a URI with no query gives endFlag -1, so substring throws
            // and the catch reports a failure.
            val actionName = uri.toString().substring(startFlag + 1,endFlag)

            if (actionName == PhantomAction.connect.name){
                // The connect reply is opened with the wallet key from
                // phantom_encryption_public_key and the key pair made in connect, so connect must
                // have run first or connectAccountInfo!! throws.
                val logicSecretKey =connectAccountInfo!!.secretKey
                val nonce = uri?.getQueryParameter("nonce") as String
                val data = uri?.getQueryParameter("data") as String
                val phantomPublicKey = uri?.getQueryParameter("phantom_encryption_public_key") as String
                val secret = TweetNacl.getBox(phantomPublicKey, logicSecretKey)
                val decrypt = secret.open(
                    Base58Utils.decode(data), Base58Utils.decode(nonce)
                )
                val resp = String(decrypt)
                val jsonObject = JSONObject(resp)
                val publicKey = jsonObject.getString("public_key")
                val session = jsonObject.getString("session")

                // The account is stored only after connected fills it, so later AccountDao lookups
                // see the session and the wallet key that the sign methods read.
                connectAccountInfo!!.connected(publicKey, session, phantomPublicKey)
                AccountDao.addAccount(connectAccountInfo!!)
                phantomCallback?.success(ConnectOutput(publicKey))
            } else if (actionName == PhantomAction.disconnect.name){
                phantomCallback?.success(DisConnectOutput(true))
                AccountDao.delAccount(logicAccount!!.publicKey)
            }  else if (actionName == PhantomAction.signMessage.name){
                val nonce = uri?.getQueryParameter("nonce") as String
                val data = uri?.getQueryParameter("data") as String
                // Sign replies are opened with the shared box of the stored wallet key and this
                // side's secret key, the same pair the request was sealed with, so logicAccount
                // must still be the account that sent it.
                val secret = TweetNacl.getSharedBox(
                    logicAccount!!.otherPublicKey,
                    logicAccount!!.secretKey
                )
                val decrypt = secret.open(
                    Base58Utils.decode(data), Base58Utils.decode(nonce)
                )
                val resp = String(decrypt)
                val jsonObject = JSONObject(resp)
                val signature = jsonObject.getString("signature")
                phantomCallback?.success(SignMessageOutput(signature))
            } else if (actionName == PhantomAction.signTransaction.name){
                val nonce = uri?.getQueryParameter("nonce") as String
                val data = uri?.getQueryParameter("data") as String
                val secret = TweetNacl.getSharedBox(
                    logicAccount!!.otherPublicKey,
                    logicAccount!!.secretKey
                )
                val decrypt = secret.open(
                    Base58Utils.decode(data), Base58Utils.decode(nonce)
                )
                val resp = String(decrypt)
                val jsonObject = JSONObject(resp)
                val signedTransaction = jsonObject.getString("transaction")
                phantomCallback?.success(SignTransactionOutput(signedTransaction))
            } else if (actionName == PhantomAction.signAllTransactions.name) {
                val nonce = uri?.getQueryParameter("nonce") as String
                val data = uri?.getQueryParameter("data") as String
                val secret = TweetNacl.getSharedBox(
                    logicAccount!!.otherPublicKey,
                    logicAccount!!.secretKey
                )
                val decrypt = secret.open(
                    Base58Utils.decode(data), Base58Utils.decode(nonce)
                )
                val resp = String(decrypt)
                // This reply holds a list, so it is mapped with Gson onto TransactionsResp and its
                // transactions list is passed on.
                val signedTransactions = GsonUtils.fromJson(resp, TransactionsResp::class.java) as TransactionsResp
                phantomCallback?.success(SignAllTransactionsOutput(signedTransactions.transactions))
            }else if (actionName == PhantomAction.signAndSendTransaction.name) {
                val nonce = uri?.getQueryParameter("nonce") as String
                val data = uri?.getQueryParameter("data") as String
                val secret = TweetNacl.getSharedBox(
                    logicAccount!!.otherPublicKey,
                    logicAccount!!.secretKey
                )
                val decrypt = secret.open(
                    Base58Utils.decode(data), Base58Utils.decode(nonce)
                )
                val resp = String(decrypt)
                val jsonObject = JSONObject(resp)
                val signature = jsonObject.getString("signature")
                phantomCallback?.success(SignAndSendTransactionOutput(signature))
            }
            // Cleared only after the branches run, so a second redirect for the same request
            // reaches no callback; an unknown action name also ends here without calling any
            // callback.
            phantomCallback = null
        }catch (e:Exception){
            e.printStackTrace()
            // Every exception, whatever its cause, reports code 100000 with the exception message,
            // or Unknown error when the message is null.
            phantomCallback?.failure(PhantomServiceError(e.message?:"Unknown error", 100000))
        }
    }

    /**
     * A new key pair is made on every call, so an earlier unfinished connect can no longer open
     * its reply.
     */
    fun connect(phantomCallback: PhantomServiceCallback<ConnectOutput>){
        this.phantomCallback = phantomCallback as PhantomServiceCallback<PhantomOutput>
        val accountInfo = TweetNacl.generateKeyPair()
        connectAccountInfo = AccountInfo(accountInfo.publicKey, accountInfo.secretKey)
        val uri = buildUri(PhantomAction.connect.name, accountInfo.publicKey)

        // Chain id 102 picks testnet and 103 picks devnet; any other id, for example 1, stays
        // mainnet-beta.
        var cluster = "mainnet-beta"
        if (ConnectManager.getChainId() == 102L){
            cluster = "testnet"
        } else if (ConnectManager.getChainId() == 103L){
            cluster = "devnet"
        }

        // Without DApp data the call throws to the caller instead of reporting through the
        // callback.
        if (ConnectManager.getDAppData() != null){
            val finalUri = uri.buildUpon().appendQueryParameter("app_url", ConnectManager.getDAppData()?.url).appendQueryParameter("cluster", cluster).build()
            startIntentWithURI(finalUri)
        }else{
            throw RuntimeException("DAppMetadata is null, please init with DAppMetadata")
        }
    }

    /**
     * Works only on the local store: it removes the account and reports success at once, without
     * opening the wallet or setting phantomCallback.
     */
    fun disconnect(publicAddress: String, phantomCallback: PhantomServiceCallback<DisConnectOutput>){
        logicAccount = AccountDao.getAccount(publicAddress)
        if(logicAccount == null){
            phantomCallback.failure(PhantomServiceError("Account not found", -1))
            return
        }
        AccountDao.delAccount(publicAddress)
        phantomCallback.success(DisConnectOutput(true))
    }

    /**
     * Seals a JSON object holding the session and the message with the shared box and a fresh
     * nonce; the wallet receives the nonce and the Base58 payload, and logicAccount.publicKey goes
     * as the encryption public key.
     */
    fun signMessage(publicAddress: String, message: String, phantomCallback: PhantomServiceCallback<SignMessageOutput>){
        logicAccount = AccountDao.getAccount(publicAddress)
        if(logicAccount == null){
            phantomCallback.failure(PhantomServiceError("Account not found", -1))
            return
        }
        // The callback is stored only after the account check, so a missing account leaves an
        // earlier pending callback in place.
        this.phantomCallback = phantomCallback as PhantomServiceCallback<PhantomOutput>

        val secretKey = TweetNacl.getSharedBox(logicAccount!!.otherPublicKey, logicAccount!!.secretKey)
        val nonce = TweetNacl.getNonce()
        val params = HashMap<String, String>()
        params["session"] = logicAccount!!.session
        params["message"] = message
        val json = GsonUtils.toJson(params)
        // The nonce is produced as Base58 text, so it is decoded to bytes for sealing while the
        // URI carries the text form.
        val box = secretKey.box(json.toByteArray(), Base58Utils.decode(nonce))

        val uri = buildUri(PhantomAction.signMessage.name, logicAccount!!.publicKey)
            .buildUpon()
            .appendQueryParameter("nonce", nonce)
            .appendQueryParameter("payload", Base58Utils.encode(box))
            .build()

        startIntentWithURI(uri)
    }

    /**
     * Same sealing as signMessage, with the transaction string under transaction; the reply branch
     * returns the transaction field of the decrypted JSON.
     */
    fun signTransaction(publicAddress: String, transaction: String, phantomCallback: PhantomServiceCallback<SignTransactionOutput>) {
        logicAccount = AccountDao.getAccount(publicAddress)
        if(logicAccount == null){
            phantomCallback.failure(PhantomServiceError("Account not found", -1))
            return
        }
        this.phantomCallback = phantomCallback as PhantomServiceCallback<PhantomOutput>

        val secretKey = TweetNacl.getSharedBox(logicAccount!!.otherPublicKey, logicAccount!!.secretKey)
        val nonce = TweetNacl.getNonce()
        val params = HashMap<String, String>()
        params["session"] = logicAccount!!.session
        params["transaction"] = transaction
        val json = GsonUtils.toJson(params)
        val box = secretKey.box(json.toByteArray(), Base58Utils.decode(nonce))

        val uri = buildUri(PhantomAction.signTransaction.name, logicAccount!!.publicKey)
            .buildUpon()
            .appendQueryParameter("nonce", nonce)
            .appendQueryParameter("payload", Base58Utils.encode(box))
            .build()

        startIntentWithURI(uri)
    }

    fun signAllTransaction(publicAddress: String, transaction: List<String>, phantomCallback: PhantomServiceCallback<SignAllTransactionsOutput>){
        logicAccount = AccountDao.getAccount(publicAddress)
        if(logicAccount == null){
            phantomCallback.failure(PhantomServiceError("Account not found", -1))
            return
        }

        this.phantomCallback = phantomCallback as PhantomServiceCallback<PhantomOutput>

        val secretKey = TweetNacl.getSharedBox(logicAccount!!.otherPublicKey, logicAccount!!.secretKey)
        val nonce = TweetNacl.getNonce()
        // The map is typed Any so the list serialises as a JSON array, for example ["a","b"], next
        // to the session string; an empty list gives [].
        val params = HashMap<String, Any>()
        params["session"] = logicAccount!!.session
        // The list goes as a JSON array under "transactions", where the wallet reads it.
        params["transactions"] = transaction
        val json = GsonUtils.toJson(params)
        val box = secretKey.box(json.toByteArray(), Base58Utils.decode(nonce))

        val uri = buildUri(PhantomAction.signAllTransactions.name, logicAccount!!.publicKey)
            .buildUpon()
            .appendQueryParameter("nonce", nonce)
            .appendQueryParameter("payload", Base58Utils.encode(box))
            .build()

        startIntentWithURI(uri)
    }

    /**
     * Sends the same payload shape as signTransaction under its own action name, and its reply
     * carries a signature rather than a transaction.
     */
    fun signAndSendTransaction(publicAddress: String, transaction: String, phantomCallback: PhantomServiceCallback<SignAndSendTransactionOutput>) {
        logicAccount = AccountDao.getAccount(publicAddress)
        if(logicAccount == null){
            phantomCallback.failure(PhantomServiceError("Account not found", -1))
            return
        }

        this.phantomCallback = phantomCallback as PhantomServiceCallback<PhantomOutput>

        val secretKey = TweetNacl.getSharedBox(logicAccount!!.otherPublicKey, logicAccount!!.secretKey)
        val nonce = TweetNacl.getNonce()
        val params = HashMap<String, String>()
        params["session"] = logicAccount!!.session
        params["transaction"] = transaction
        val json = GsonUtils.toJson(params)
        val box = secretKey.box(json.toByteArray(), Base58Utils.decode(nonce))

        val uri = buildUri(PhantomAction.signAndSendTransaction.name, logicAccount!!.publicKey)
            .buildUpon()
            .appendQueryParameter("nonce", nonce)
            .appendQueryParameter("payload", Base58Utils.encode(box))
            .build()

        startIntentWithURI(uri)
    }
}
