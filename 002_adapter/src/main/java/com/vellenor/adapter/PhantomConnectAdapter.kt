/*
 * Connects a wallet app to the IConnectAdapter interface for Solana by passing account, connection
 * and signing requests to PhantomConnectService. Calls return their results later through
 * anonymous PhantomServiceCallback objects. On success, Base58 text from the service is re-encoded
 * as Base64. On failure, the service's code and message are wrapped in ConnectError.Custom. Which
 * accounts are connected comes from AccountDao, and the active chain comes from ConnectManager.
 */
package com.vellenor.adapter

import com.connect.common.ConnectCallback
import com.connect.common.ConnectManager
import com.connect.common.DisconnectCallback
import com.connect.common.IConnectAdapter
import com.connect.common.SignAllCallback
import com.connect.common.SignCallback
import com.connect.common.TransactionCallback
import com.connect.common.model.Account
import com.connect.common.model.ChainType
import com.connect.common.model.ConnectError
import com.connect.common.model.ITransactionData
import com.connect.common.model.SolanaTransaction
import com.connect.common.model.WalletReadyState
import com.connect.common.utils.AppUtils
import com.connect.common.utils.Base58Utils
import com.connect.common.utils.Base64Utils
import com.vellenor.adapter.model.AccountDao
import com.vellenor.adapter.service.ConnectOutput
import com.vellenor.adapter.service.PhantomConnectService
import com.vellenor.adapter.service.PhantomServiceCallback
import com.vellenor.adapter.service.PhantomServiceError
import com.vellenor.adapter.service.SignAllTransactionsOutput
import com.vellenor.adapter.service.SignAndSendTransactionOutput
import com.vellenor.adapter.service.SignMessageOutput
import com.vellenor.adapter.service.SignTransactionOutput

/**
 * Holds no mutable state of its own, so every answer about accounts or connection depends on what
 * AccountDao currently returns.
 */
class PhantomConnectAdapter : IConnectAdapter {
    override val name: String = "Phantom"

    override val icon: String = "https://static.particle.network/wallet-icons/Phantom.png"

    override val url: String = "https://phantom.app"

    /**
     * Every chain gate in this class tests ConnectManager.chainType against this list, so adding a
     * chain here also opens all of those gated methods to it.
     */
    override val supportChains: List<ChainType> = listOf(ChainType.Solana)

    /**
     * The chain is checked before the install lookup, so an unsupported chain reports Unsupported
     * even when the app is installed.
     */
    override fun getReadyState(): WalletReadyState {
        return if (ConnectManager.chainType !in supportChains) {
            WalletReadyState.Unsupported
        } else {
            if (AppUtils.isAppInstalled(ConnectManager.context, "app.phantom")) {
                WalletReadyState.Installed
            } else {
                WalletReadyState.NotDetected
            }
        }
    }

    /**
     * Wraps each stored adapter account with this adapter's name, url and single-icon list, so
     * empty storage gives an empty list.
     */
    override fun getAccounts(): List<Account> {
        return AccountDao.getAdapterAccount().map { Account(it.publicAddress, name, url, null, listOf(icon)) }
    }

    /**
     * Runs no chain or connection checks first, and this method does not itself write the returned
     * public key to AccountDao.
     */
    override fun connect(callback: ConnectCallback) {
        PhantomConnectService.connect(object : PhantomServiceCallback<ConnectOutput> {
            override fun success(output: ConnectOutput) {
                callback.onConnected(Account(output.publicKey, name, url, null, listOf(icon)))
            }

            override fun failure(errMsg: PhantomServiceError) {
                return callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
            }
        })
    }

    /**
     * The success payload is typed Any and ignored, because only the fact of success reaches the
     * caller.
     */
    override fun disconnect(publicAddress: String, callback: DisconnectCallback) {
        PhantomConnectService.disconnect(publicAddress, object : PhantomServiceCallback<Any> {
            override fun success(output: Any) {
                callback.onDisconnected()
            }

            override fun failure(errMsg: PhantomServiceError) {
                return callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
            }
        })
    }

    /**
     * This is true only when AccountDao holds an entry for this exact address string, and the
     * signing methods rely on it as their authorization gate.
     */
    override fun connected(publicAddress: String): Boolean {
        return AccountDao.getAccount(publicAddress) != null
    }

    override fun signAndSendTransaction(publicAddress: String, transaction: ITransactionData, callback: TransactionCallback) {
        // The guards run in a fixed order: chain, then connection, then transaction type. The
        // first failing guard returns through onError, so the service is never called.
        if (ConnectManager.chainType !in supportChains) return callback.onError(ConnectError.UnSupportChain())
        if (!connected(publicAddress)) return callback.onError(ConnectError.Unauthorized())
        if (transaction !is SolanaTransaction) return callback.onError(ConnectError.Params())
        PhantomConnectService.signAndSendTransaction(
            publicAddress,
            transaction.encode(),
            object : PhantomServiceCallback<SignAndSendTransactionOutput> {
                override fun success(output: SignAndSendTransactionOutput) {
                    // Ed25519 signatures are 64 bytes, so the Base58 text from the service becomes
                    // 88 Base64 characters, padding included.
                    val sigBuffer = Base58Utils.decode(output.signature)
                    callback.onTransaction(Base64Utils.encode(sigBuffer))
                }

                override fun failure(errMsg: PhantomServiceError) {
                    return callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
                }
            })
    }

    override fun signTransaction(publicAddress: String, transaction: ITransactionData, callback: SignCallback) {
        if (ConnectManager.chainType !in supportChains) return callback.onError(ConnectError.UnSupportChain())
        if (!connected(publicAddress)) return callback.onError(ConnectError.Unauthorized())
        if (transaction !is SolanaTransaction) return callback.onError(ConnectError.Params())
        PhantomConnectService.signTransaction(
            publicAddress,
            transaction.encode(),
            object : PhantomServiceCallback<SignTransactionOutput> {
                override fun success(output: SignTransactionOutput) {
                    // The value returned here is the whole signed transaction, not a bare
                    // signature, and it is re-encoded the same way.
                    val sigBuffer = Base58Utils.decode(output.transaction)
                    callback.onSigned(Base64Utils.encode(sigBuffer))
                }

                override fun failure(errMsg: PhantomServiceError) {
                    return callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
                }
            })
    }

    override fun signAllTransactions(publicAddress: String, transactions: List<ITransactionData>, callback: SignAllCallback) {
        if (ConnectManager.chainType !in supportChains) return callback.onError(ConnectError.UnSupportChain())
        if (!connected(publicAddress)) return callback.onError(ConnectError.Unauthorized())
        // An empty list is rejected before the type scan, because any() on an empty list would be
        // false and the empty batch would otherwise go to the service.
        if (transactions.isEmpty()) return callback.onError(ConnectError.Params())
        // A single non-Solana element rejects the whole batch with no partial signing. For
        // example, a list of two Solana transactions and one other type fails here.
        if (transactions.any { it !is SolanaTransaction }) return callback.onError(ConnectError.Params())
        val messages: List<String> = transactions.map { it.encode() }
        PhantomConnectService.signAllTransaction(
            publicAddress,
            messages,
            object : PhantomServiceCallback<SignAllTransactionsOutput> {
                override fun success(output: SignAllTransactionsOutput) {
                    // Each result is re-encoded in the order the service returned them, because
                    // map keeps list order.
                    return callback.onSigned(output.transactions.map { Base64Utils.encode(Base58Utils.decode(it)) })
                }

                override fun failure(errMsg: PhantomServiceError) {
                    return callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
                }
            })
    }

    override fun signMessage(publicAddress: String, message: String, callback: SignCallback) {
        // Unlike the transaction methods, this has no type guard, so the message string reaches
        // the service unchanged.
        if (ConnectManager.chainType !in supportChains) return callback.onError(ConnectError.UnSupportChain())
        if (!connected(publicAddress)) return callback.onError(ConnectError.Unauthorized())
        PhantomConnectService.signMessage(publicAddress, message, object : PhantomServiceCallback<SignMessageOutput> {
            override fun success(output: SignMessageOutput) {
                val sigBuffer = Base58Utils.decode(output.signature)
                callback.onSigned(Base64Utils.encode(sigBuffer))
            }

            override fun failure(errMsg: PhantomServiceError) {
                return callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
            }
        })
    }

    /**
     * This always fails with UnSupportMethod, even before any chain or connection check.
     */
    override fun signTypedData(publicAddress: String, data: String, callback: SignCallback) {
        callback.onError(ConnectError.UnSupportMethod())
    }
}
