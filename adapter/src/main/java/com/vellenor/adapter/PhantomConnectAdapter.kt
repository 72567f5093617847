/*
 * Connects a Solana app to the Phantom wallet app through the IConnectAdapter contract by handing
 * each wallet call to PhantomConnectService and turning its callbacks into ConnectManager
 * callbacks. An address counts as connected only while AccountDao holds an account for it, and
 * every signing path checks the current chain and that lookup before calling the service. When a
 * service call succeeds, the adapter first records activation with activeConnectSuccess or
 * activeSignSuccess, then re-encodes the wallet's Base58 output as Base64. A service failure
 * becomes ConnectError.Custom with the service's code and message. The string overloads parse
 * Base58 input into Transaction objects and route them through the typed overloads.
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
import com.vellenor.adapter.service.DisConnectOutput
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

/**
 * Stateless apart from AccountDao and ConnectManager: nothing here keeps its own fields beyond
 * constant wallet metadata.
 */
class PhantomConnectAdapter : IConnectAdapter {
    override val name: String = MobileWCWalletName.Phantom.name
    override val icon: String = "https://static.particle.network/wallet-icons/Phantom.png"
    override val url: String = "https://phantom.app"
    /**
     * Holds only Solana, so every chain check below fails unless ConnectManager.chainType is
     * Solana.
     */
    override val supportChains: List<ChainType> = listOf(ChainType.Solana)

    override fun getReadyState(): WalletReadyState {
        // A chain outside supportChains is Unsupported; on a supported chain, readiness depends
        // on whether the package "app.phantom" is installed.
        if (ConnectManager.chainType !in supportChains) {
            return WalletReadyState.Unsupported
        }
        return if (AppUtils.isAppInstalled(
                context = ConnectManager.context,
                packageName = "app.phantom"
            )
        ) {
            WalletReadyState.Installed
        } else {
            WalletReadyState.NotDetected
        }
    }

    /**
     * Builds one Account per stored adapter account, with this wallet's name, url and single icon,
     * and a null chainInfoList; an empty store gives an empty list.
     */
    override fun getAccounts(): List<Account> {
        return AccountDao.getAdapterAccount().map {
            Account(
                publicAddress = it.publicAddress,
                name = name,
                url = url,
                chainInfoList = null,
                icons = listOf(icon),
            )
        }
    }

    /**
     * The config argument is ignored. On success the activation is recorded before onConnected
     * runs, so listeners reacting to the callback already see the new account.
     */
    override fun <T : ConnectConfig> connect(config: T?, callback: ConnectCallback) {
        PhantomConnectService.connect(object : PhantomServiceCallback<ConnectOutput> {
            override fun success(output: ConnectOutput) {
                activeConnectSuccess(this@PhantomConnectAdapter, output.publicKey)
                callback.onConnected(
                    Account(
                        publicAddress = output.publicKey,
                        name = name,
                        url = url,
                        chainInfoList = null,
                        icons = listOf(icon),
                    )
                )
            }

            override fun failure(errMsg: PhantomServiceError) {
                callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
            }
        })
    }

    override fun disconnect(publicAddress: String, callback: DisconnectCallback) {
        // The disconnect output carries nothing the caller needs, so success only signals
        // onDisconnected.
        PhantomConnectService.disconnect(publicAddress, object : PhantomServiceCallback<DisConnectOutput> {
            override fun success(output: DisConnectOutput) {
                callback.onDisconnected()
            }

            override fun failure(errMsg: PhantomServiceError) {
                callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
            }
        })
    }

    /**
     * Acts as the authorization gate for every signing method: a public key missing from
     * AccountDao makes them fail with Unauthorized before the wallet is contacted.
     */
    override fun connected(publicAddress: String): Boolean {
        val account = AccountDao.getAccount(publicAddress)
        return account != null
    }

    override fun login(publicAddress: String, message: Eip4361Message, callback: SignCallback) {
        // Reuses signMessage, so the same chain and authorization checks apply and the signature
        // returns in signMessage's Base64 wrapping.
        signMessage(publicAddress, message.toBase58(), callback)
    }

    override fun verify(publicAddress: String, signedMessage: String, originalMessage: String): Boolean {
        // Returns false for an address with no stored account instead of decoding the key from the
        // given address.
        val account = AccountDao.getAccount(publicAddress) ?: return false
        val signature =
            TweetNaclFast.Signature(Base58Utils.decode(account.address), ByteArray(0))
        // Reverses signMessage's wrapping: Base64 gives back the Base58 signature text, and Base58
        // gives the raw signature bytes.
        val sigBytes = Base64Utils.decodeToString(signedMessage)
            .let { Base58Utils.decode(it) }

        // The message is checked as the UTF-8 bytes of the given string, so the caller must pass
        // exactly the text that was signed.
        val messageBuffer = originalMessage.toByteArray()
        return signature.detached_verify(messageBuffer, sigBytes)
    }

    override fun request(
        publicAddress: String,
        method: String,
        params: List<Any>?,
        callback: RequestCallback
    ) {
        // No generic RPC passthrough exists for this wallet; every method name is rejected.
        callback.onError(ConnectError.UnSupportMethod())
    }

    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: ITransactionData,
        callback: TransactionCallback,
        chainId: Long?
    ) {
        // Checks run in a fixed order: chain, then authorization, then transaction type. The first
        // that fails reports its error and returns, so the service is never called with bad input.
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
        PhantomConnectService.signAndSendTransaction(
            publicAddress,
            transaction.encode(),
            object : PhantomServiceCallback<SignAndSendTransactionOutput> {
                override fun success(output: SignAndSendTransactionOutput) {
                    activeSignSuccess(this@PhantomConnectAdapter, publicAddress)
                    // Phantom returns the signature as Base58, and the callback receives the same
                    // bytes as Base64.
                    val sigBytes = Base58Utils.decode(output.signature)
                    callback.onTransaction(Base64Utils.encode(sigBytes))
                }

                override fun failure(errMsg: PhantomServiceError) {
                    callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
                }
            }
        )
    }

    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        callback: TransactionCallback,
        chainId: Long?
    ) {
        // The string is taken as a Base58-encoded serialized transaction. chainId is not
        // forwarded, so the typed overload gets its default.
        val tx = Transaction.from(Base58Utils.decode(transaction))
        signAndSendTransaction(publicAddress, tx, callback)
    }

    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        feeMode: FeeMode,
        callback: TransactionCallback,
        chainId: Long?
    ) {
        // Throws synchronously instead of reporting through the callback, so callers must catch
        // the exception themselves.
        throw UnsupportedOperationException("Not supported")
    }

    override fun signTransaction(
        publicAddress: String,
        transaction: ITransactionData,
        callback: SignCallback,
        chainId: Long?
    ) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        if (!connected(publicAddress)) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        // Only SolanaTransaction has the encode form the service expects; any other
        // ITransactionData is rejected as bad parameters.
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
                    // The signed transaction comes back Base58-encoded and is passed on
                    // Base64-encoded, with the bytes unchanged.
                    val transactionBytes = Base58Utils.decode(output.transaction)
                    callback.onSigned(Base64Utils.encode(transactionBytes))
                }

                override fun failure(errMsg: PhantomServiceError) {
                    callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
                }
            }
        )
    }

    override fun signTransaction(
        publicAddress: String,
        transaction: String,
        callback: SignCallback,
        chainId: Long?
    ) {
        // Same Base58 parsing as the sign-and-send string overload, with chainId likewise not
        // forwarded.
        val tx = Transaction.from(Base58Utils.decode(transaction))
        signTransaction(publicAddress, tx, callback)
    }

    override fun signAllTransactions(
        publicAddress: String,
        transactions: List<ITransactionData>,
        callback: SignAllCallback,
        chainId: Long?
    ) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        if (!connected(publicAddress)) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        // An empty batch is refused with Params, so the service never receives an empty list.
        if (transactions.isEmpty()) {
            callback.onError(ConnectError.Params())
            return
        }
        if (transactions.isNotEmpty()) {
            // forEach is inline, so the return below exits the whole method at the first
            // non-Solana element, reporting a single Params error. For example, with [Solana,
            // other, other] the callback fires once, at index 1.
            transactions.forEach {
                if (it !is SolanaTransaction) {
                    callback.onError(ConnectError.Params())
                    return
                }
            }
        }
        PhantomConnectService.signAllTransaction(
            publicAddress,
            transactions.map { it.encode() },
            object : PhantomServiceCallback<SignAllTransactionsOutput> {
                override fun success(output: SignAllTransactionsOutput) {
                    activeSignSuccess(this@PhantomConnectAdapter, publicAddress)
                    // Each returned transaction is converted Base58 to Base64 in the order Phantom
                    // returned them.
                    callback.onSigned(output.transactions.map { Base64Utils.encode(Base58Utils.decode(it)) })
                }

                override fun failure(errMsg: PhantomServiceError) {
                    callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
                }
            }
        )
    }

    override fun signAllTransactions(
        publicAddress: String,
        transactions: Array<String>,
        callback: SignAllCallback,
        chainId: Long?
    ) {
        // Each string is parsed as a Base58 transaction. An empty array becomes an empty list and
        // so ends in the Params error, and chainId is not forwarded.
        signAllTransactions(
            publicAddress,
            transactions.map { Transaction.from(Base58Utils.decode(it)) },
            callback
        )
    }

    override fun signMessage(
        publicAddress: String,
        message: String,
        callback: SignCallback,
        chainId: Long?
    ) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        if (!connected(publicAddress)) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        // Unlike the transaction paths there is no type check; the message string goes to the
        // service as given.
        PhantomConnectService.signMessage(
            publicAddress,
            message,
            object : PhantomServiceCallback<SignMessageOutput> {
                override fun success(output: SignMessageOutput) {
                    // The wallet's Base58 signature text is handed on Base64-encoded as text,
                    // the shape that verify unwraps: Base64 to text, then Base58 to bytes.
                    val signed = Base64Utils.encodeFromString(output.signature)
                    activeSignSuccess(this@PhantomConnectAdapter, publicAddress)
                    callback.onSigned(signed)
                }

                override fun failure(errMsg: PhantomServiceError) {
                    callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
                }
            }
        )
    }

    override fun signTypedData(
        publicAddress: String,
        data: String,
        callback: SignCallback,
        chainId: Long?
    ) {
        // Typed-data signing is an EVM concept, and this Solana-only adapter always rejects it.
        callback.onError(ConnectError.UnSupportMethod())
    }
}
