/*
 * Connects the wallet framework's IConnectAdapter contract to PhantomConnectService, for Solana
 * only. Connect and each signing call pass the work to the service with a callback object, then
 * translate its reply. Service errors become ConnectError.Custom with the same code and message,
 * and Base58 results are re-encoded as Base64 before they reach the caller. Signing methods check
 * three things in order: the current ConnectManager chain is supported, the address has a stored
 * AccountDao record, and the payload is a SolanaTransaction. They report the first failure and
 * stop. String overloads parse Base58 into Transaction objects and then delegate to the typed
 * versions.
 */
package com.vellenor.adapter

import com.connect.common.ConnectCallback
import com.connect.common.ConnectConfig
import com.connect.common.ConnectManager
import com.connect.common.DisconnectCallback
import com.connect.common.IConnectAdapter
import com.connect.common.RequestCallback
import com.connect.common.SignAllCallback
import com.connect.common.SignCallback
import com.connect.common.TransactionCallback
import com.connect.common.activeConnectSuccess
import com.connect.common.activeSignSuccess
import com.connect.common.eip4361.Eip4361Message
import com.connect.common.model.Account
import com.connect.common.model.ConnectError
import com.connect.common.model.WalletReadyState
import com.connect.common.utils.AppUtils
import com.particle.base.iaa.FeeMode
import com.particle.base.model.ChainType
import com.particle.base.model.MobileWCWalletName
import com.particle.base.utils.Base58Utils
import com.vellenor.adapter.model.AccountDao
import com.vellenor.adapter.service.ConnectOutput
import com.vellenor.adapter.service.PhantomConnectService
import com.vellenor.adapter.service.PhantomServiceCallback
import com.vellenor.adapter.service.PhantomServiceError
import com.vellenor.adapter.service.SignAllTransactionsOutput
import com.vellenor.adapter.service.SignAndSendTransactionOutput
import com.vellenor.adapter.service.SignMessageOutput
import com.vellenor.adapter.service.SignTransactionOutput
import org.p2p.solanaj.core.ITransactionData
import org.p2p.solanaj.core.SolanaTransaction
import org.p2p.solanaj.core.Transaction
import org.p2p.solanaj.utils.TweetNaclFast
import org.p2p.solanaj.utils.crypto.Base64Utils

class PhantomConnectAdapter : IConnectAdapter {

    override val name = MobileWCWalletName.Phantom.name
    override val icon = "https://static.walletkit.example/wallet-icons/Phantom.png"
    override val url = "https://phantom.app"
    override val supportChains: List<ChainType>
        get() = listOf(ChainType.Solana)

    /**
     * get wallet adapter ready state
     */
    override val readyState: WalletReadyState
        get() {
            // The chain is checked before the app, so any chain other than Solana yields
            // Unsupported even when the app is installed. On Solana, the result depends only on
            // whether the "app.phantom" package is installed.
            return if (supportChains.contains(ConnectManager.chainType)) {
                // solana
                if (AppUtils.isAppInstalled(
                        ConnectManager.context, "app.phantom"
                    )
                ) {
                    WalletReadyState.Installed
                } else {
                    WalletReadyState.NotDetected
                }
            } else {
                WalletReadyState.Unsupported
            }
        }

    /**
     * get connected accounts
     */
    override fun getAccounts(): List<Account> {
        // Each stored adapter account becomes an Account with this adapter's name, url and a
        // single icon, and the list is empty when nothing is stored.
        val accounts = AccountDao.getAdapterAccount()
        return accounts.map { Account(it.publicAddress, name, url, null, listOf(icon)) }
    }

    /**
     * make connection,return public address
     */
    override fun <T : ConnectConfig> connect(config: T, callback: ConnectCallback) {
        // The config argument is not read here, and the service carries out the wallet handshake.
        PhantomConnectService.connect(object : PhantomServiceCallback<ConnectOutput> {
            override fun success(output: ConnectOutput) {
                // The framework is told of the new connection before the caller's onConnected
                // runs.
                activeConnectSuccess(this@PhantomConnectAdapter, output.publicKey)
                callback.onConnected(
                    Account(
                        output.publicKey, name, url, null, listOf(icon)
                    )
                )
            }

            override fun failure(errMsg: PhantomServiceError) {
                callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
            }
        })
    }

    /**
     * make disconnection
     */
    override fun disconnect(publicAddress: String, callback: DisconnectCallback) {
        // The wrapper passes both outcomes through unchanged, so disconnect adds no translation of
        // its own.
        PhantomConnectService.disconnect(publicAddress, object : DisconnectCallback {
            override fun onDisconnect() {
                callback.onDisconnect()
            }

            override fun onError(error: ConnectError) {
                callback.onError(error)
            }
        })
    }

    /**
     * check connected
     */
    override fun connected(publicAddress: String): Boolean {
        // Being "connected" means only that AccountDao holds a record for the address, and the
        // wallet is not contacted.
        return AccountDao.getAccount(publicAddress) != null
    }

    /**
     * login by signing the base58 encoded message
     */
    override fun login(
        publicAddress: String, message: Eip4361Message, callback: SignCallback
    ) {
        // Login passes the Base58 form of the message through the signMessage path, so the same
        // chain and connection checks apply and the caller gets the same Base64-wrapped signature.
        signMessage(publicAddress, message.toBase58(), callback)
    }

    /**
     * verify signature
     */
    override fun verify(publicAddress: String, signedMessage: String, originalMessage: String): Boolean {
        // An address with no stored record never verifies.
        val accountDao = AccountDao.getAccount(publicAddress) ?: return false
        // The public key is decoded from the stored address, and the secret key is empty because
        // only verification is done. The signature is decoded in two steps that undo signMessage's
        // wrapping: Base64 back to a string, then that string as Base58 to raw signature bytes.
        // These are checked against the UTF-8 bytes of originalMessage.
        return TweetNaclFast.Signature(Base58Utils.decode(accountDao.address), byteArrayOf())
            .detached_verify(
                originalMessage.toByteArray(Charsets.UTF_8),
                Base58Utils.decode(Base64Utils.decodeToString(signedMessage))
            )
    }

    /**
     * chain request is not supported
     */
    override fun request(
        publicAddress: String, method: String, params: List<Any>?, callback: RequestCallback
    ) {
        // Every request call fails with UnSupportMethod, and nothing is sent to the wallet.
        callback.onError(ConnectError.UnSupportMethod())
    }

    /**
     * support chain sign and send transaction
     */
    override fun signAndSendTransaction(
        publicAddress: String, transaction: ITransactionData, callback: TransactionCallback, chainId: Long?
    ) {
        // An unsupported chain is reported before connection or payload problems.
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }

        if (!connected(publicAddress)) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        if (transaction !is SolanaTransaction) {
            callback.onError(ConnectError.Params())
            return
        }
        // The transaction is sent in its encoded form. The service's success output carries a
        // Base58 signature.
        PhantomConnectService.signAndSendTransaction(
            publicAddress,
            transaction.encode(),
            object : PhantomServiceCallback<SignAndSendTransactionOutput> {
                override fun success(output: SignAndSendTransactionOutput) {
                    activeSignSuccess(this@PhantomConnectAdapter, publicAddress)
                    // The Base58 signature is decoded to raw bytes and re-encoded as Base64, which
                    // is the form handed to onTransaction.
                    val signature = Base58Utils.decode(output.signature)
                    callback.onTransaction(Base64Utils.encode(signature))
                }

                override fun failure(errMsg: PhantomServiceError) {
                    callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
                }
            })
    }

    override fun signAndSendTransaction(
        publicAddress: String, transaction: String, callback: TransactionCallback, chainId: Long?
    ) {
        // The string is treated as Base58 and parsed before any of the typed overload's checks
        // run.
        val rawTransaction = Transaction.from(Base58Utils.decode(transaction))
        signAndSendTransaction(publicAddress, rawTransaction, callback)
    }

    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        feeMode: FeeMode,
        callback: TransactionCallback,
        chainId: Long?
    ) {
        // This overload throws instead of calling the callback, so callers must handle the
        // exception themselves.
        throw UnsupportedOperationException("Not supported")
    }

    /**
     * support chain sign transaction
     */
    override fun signTransaction(
        publicAddress: String, transaction: ITransactionData, callback: SignCallback, chainId: Long?
    ) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }

        if (!connected(publicAddress)) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        if (transaction !is SolanaTransaction) {
            callback.onError(ConnectError.Params())
            return
        }
        PhantomConnectService.signTransaction(
            publicAddress,
            transaction.encode(),
            object : PhantomServiceCallback<SignTransactionOutput> {
                override fun success(output: SignTransactionOutput) {
                    activeSignSuccess(this@PhantomConnectAdapter, publicAddress)
                    // The value decoded here is output.transaction, so onSigned receives the
                    // Base64 encoding of whatever the service returned in that field.
                    val signature = Base58Utils.decode(output.transaction)
                    callback.onSigned(Base64Utils.encode(signature))
                }

                override fun failure(errMsg: PhantomServiceError) {
                    callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
                }
            })
    }

    override fun signTransaction(
        publicAddress: String, transaction: String, callback: SignCallback, chainId: Long?
    ) {
        // As with the send variant, the Base58 input is parsed first, and the typed overload then
        // runs every check.
        val rawTransaction = Transaction.from(Base58Utils.decode(transaction))
        signTransaction(publicAddress, rawTransaction, callback)
    }

    /**
     * support chain sign all transactions
     */
    override fun signAllTransactions(
        publicAddress: String, transactions: List<ITransactionData>, callback: SignAllCallback, chainId: Long?
    ) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }

        if (!connected(publicAddress)) {
            callback.onError(ConnectError.Unauthorized())
            return
        }

        // An empty batch is rejected before the service is called.
        if (transactions.isEmpty()) {
            callback.onError(ConnectError.Params())
            return
        }

        // One item that is not a SolanaTransaction rejects the whole batch, and no partial request
        // is sent.
        val non = transactions.any { it !is SolanaTransaction }
        if (non) {
            callback.onError(ConnectError.Params())
            return
        }

        // The encoded list keeps the caller's order, so positions can be matched against the
        // service's returned list.
        val encodedTransactions = transactions.map {
            it.encode()
        }

        PhantomConnectService.signAllTransaction(
            publicAddress, encodedTransactions, object : PhantomServiceCallback<SignAllTransactionsOutput> {
                override fun success(output: SignAllTransactionsOutput) {
                    activeSignSuccess(this@PhantomConnectAdapter, publicAddress)
                    // Each returned Base58 transaction is re-encoded as Base64, in the order the
                    // service gave them.
                    callback.onSigned(output.transactions.map { Base64Utils.encode(Base58Utils.decode(it)) })
                }

                override fun failure(errMsg: PhantomServiceError) {
                    callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
                }
            })
    }

    override fun signAllTransactions(
        publicAddress: String, transactions: Array<String>, callback: SignAllCallback, chainId: Long?
    ) {
        // Every string is parsed before any check, so the whole array is decoded even when the
        // chain or the connection will then reject it.
        val arrayList = transactions.map {
            Transaction.from(Base58Utils.decode(it))
        }
        signAllTransactions(publicAddress, arrayList, callback)
    }

    /**
     * support chain sign message
     */
    override fun signMessage(
        publicAddress: String, message: String, callback: SignCallback, chainId: Long?
    ) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }

        if (!connected(publicAddress)) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        // The message is forwarded exactly as given, and login supplies the Base58 form of its
        // EIP-4361 message.
        PhantomConnectService.signMessage(publicAddress,
            message,

            object : PhantomServiceCallback<SignMessageOutput> {
                override fun success(output: SignMessageOutput) {
                    // The service's signature string is wrapped whole in Base64 rather than first
                    // decoded from Base58 as the transaction outputs are. Verify reverses exactly
                    // this wrapping.
                    val signature = Base64Utils.encodeFromString(output.signature)
                    activeSignSuccess(this@PhantomConnectAdapter, publicAddress)
                    callback.onSigned(signature)
                }

                override fun failure(errMsg: PhantomServiceError) {
                    callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
                }
            })
    }

    /**
     * sign typed data is not supported
     */
    override fun signTypedData(
        publicAddress: String, data: String, callback: SignCallback, chainId: Long?
    ) {
        // Typed-data signing always fails with UnSupportMethod, whatever the chain or connection
        // state.
        callback.onError(ConnectError.UnSupportMethod())
    }

}
