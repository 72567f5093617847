// Stand-in for the host wallet-connect SDK's IConnectAdapter: the interface through which the host
// loads a wallet adapter and calls it.
package com.connect.common

import com.connect.common.eip4361.Eip4361Message
import com.connect.common.model.Account
import com.connect.common.model.WalletReadyState
import com.particle.base.iaa.FeeMode
import com.particle.base.model.ChainType
import org.p2p.solanaj.core.ITransactionData

interface IConnectAdapter {
    val name: String
    val icon: String
    val url: String
    val supportChains: List<ChainType>

    fun getReadyState(): WalletReadyState

    fun getAccounts(): List<Account>

    fun <T : ConnectConfig> connect(config: T?, callback: ConnectCallback)

    fun disconnect(publicAddress: String, callback: DisconnectCallback)

    fun connected(publicAddress: String): Boolean

    fun login(publicAddress: String, message: Eip4361Message, callback: SignCallback)

    fun verify(publicAddress: String, signedMessage: String, originalMessage: String): Boolean

    fun request(publicAddress: String, method: String, params: List<Any>?, callback: RequestCallback)

    fun signAndSendTransaction(
        publicAddress: String,
        transaction: ITransactionData,
        callback: TransactionCallback,
        chainId: Long? = null
    )

    fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        callback: TransactionCallback,
        chainId: Long? = null
    )

    fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        feeMode: FeeMode,
        callback: TransactionCallback,
        chainId: Long? = null
    )

    fun signTransaction(
        publicAddress: String,
        transaction: ITransactionData,
        callback: SignCallback,
        chainId: Long? = null
    )

    fun signTransaction(
        publicAddress: String,
        transaction: String,
        callback: SignCallback,
        chainId: Long? = null
    )

    fun signAllTransactions(
        publicAddress: String,
        transactions: List<ITransactionData>,
        callback: SignAllCallback,
        chainId: Long? = null
    )

    fun signAllTransactions(
        publicAddress: String,
        transactions: Array<String>,
        callback: SignAllCallback,
        chainId: Long? = null
    )

    fun signMessage(publicAddress: String, message: String, callback: SignCallback, chainId: Long? = null)

    fun signTypedData(publicAddress: String, data: String, callback: SignCallback, chainId: Long?)
}
