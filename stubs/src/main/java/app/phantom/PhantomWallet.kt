// Stand-in for the Phantom app, another program on the device: it reads the deep link that the
// adapter opened and gives the redirect Uri that Phantom would open in answer, with its own X25519
// encryption key and its own Ed25519 account key (the account address is that key in Base58).
// Sending a transaction to a cluster is a server's work and is not rebuilt: signAndSendTransaction
// only signs.
package app.phantom

import android.content.Intent
import android.net.Uri
import com.iwebpp.crypto.TweetNaclFast
import com.particle.base.utils.Base58Utils
import org.json.JSONArray
import org.json.JSONObject
import org.p2p.solanaj.core.Transaction

class PhantomWallet {
    private val encryptionKeys = TweetNaclFast.Box.keyPair()
    private val accountKeys = TweetNaclFast.Signature.keyPair()
    val address: String = Base58Utils.encode(accountKeys.publicKey)

    /** Carries out the request that the intent opens and gives the redirect with its answer. */
    fun answer(intent: Intent): Uri {
        val request = intent.data!!
        val dAppKey = Base58Utils.decode(request.getQueryParameter("dapp_encryption_public_key")!!)
        val action = request.lastPathSegment
        if (action == "connect") {
            // The session ties later requests to this connection.
            val session = Base58Utils.encode(TweetNaclFast.randombytes(32))
            val reply = JSONObject().put("public_key", address).put("session", session)
            val nonce = TweetNaclFast.randombytes(TweetNaclFast.Box.nonceLength)
            val data = TweetNaclFast.Box(dAppKey, encryptionKeys.secretKey).box(reply.toString().toByteArray(), nonce)
            return redirect(request)
                .appendQueryParameter("phantom_encryption_public_key", Base58Utils.encode(encryptionKeys.publicKey))
                .appendQueryParameter("nonce", Base58Utils.encode(nonce))
                .appendQueryParameter("data", Base58Utils.encode(data))
                .build()
        }
        val sharedKey = TweetNaclFast.SecretBox(TweetNaclFast.Box(dAppKey, encryptionKeys.secretKey).before())
        val opened = sharedKey.open(
            Base58Utils.decode(request.getQueryParameter("payload")!!),
            Base58Utils.decode(request.getQueryParameter("nonce")!!)
        ) ?: throw IllegalArgumentException("The payload does not open with the shared key")
        val payload = JSONObject(String(opened))
        val reply = when (action) {
            "signMessage" -> JSONObject().put(
                "signature", Base58Utils.encode(sign(Base58Utils.decode(payload.getString("message"))))
            )
            "signTransaction" -> JSONObject().put("transaction", signTransaction(payload.getString("transaction")))
            "signAllTransactions" -> {
                val transactions = payload.getJSONArray("transactions")
                val signed = JSONArray()
                for (i in 0 until transactions.length()) {
                    signed.put(signTransaction(transactions.getString(i)))
                }
                JSONObject().put("transactions", signed)
            }
            "signAndSendTransaction" -> {
                val transaction = Transaction.from(Base58Utils.decode(payload.getString("transaction")))
                JSONObject().put("signature", Base58Utils.encode(sign(transaction.message)))
            }
            else -> throw IllegalArgumentException("Unknown request: $action")
        }
        val nonce = TweetNaclFast.randombytes(TweetNaclFast.SecretBox.nonceLength)
        return redirect(request)
            .appendQueryParameter("nonce", Base58Utils.encode(nonce))
            .appendQueryParameter("data", Base58Utils.encode(sharedKey.box(reply.toString().toByteArray(), nonce)))
            .build()
    }

    /** Gives the redirect by which Phantom tells that the user declined the request. */
    fun decline(intent: Intent): Uri = redirect(intent.data!!)
        .appendQueryParameter("errorCode", "4001")
        .appendQueryParameter("errorMessage", "User rejected the request.")
        .build()

    private fun redirect(request: Uri): Uri.Builder =
        Uri.parse(request.getQueryParameter("redirect_link")!!).buildUpon()

    private fun sign(message: ByteArray): ByteArray =
        TweetNaclFast.Signature(null, accountKeys.secretKey).detached(message)

    /** The fee payer's signature, the first, is put in its slot; the others stay as they came. */
    private fun signTransaction(encoded: String): String {
        val transaction = Transaction.from(Base58Utils.decode(encoded))
        val signatures = listOf(sign(transaction.message)) + transaction.signatures.drop(1)
        return Transaction(signatures, transaction.message).encode()
    }
}
