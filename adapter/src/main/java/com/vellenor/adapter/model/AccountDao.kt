/*
 * Keeps the saved accounts as one JSON string in a settings preference under a single key. Every
 * call reads and decodes the whole list. Writes replace the stored list in full. addAccount builds
 * on delAccount, so the stored list ends up with one record per address.
 */
package com.vellenor.adapter.model

import com.connect.common.model.Account
import com.connect.common.utils.PrefUtils
import com.particle.base.utils.GsonUtils

object AccountDao {

    private const val accountKey = "accountKey"
    private fun getAccounts(): MutableList<AccountInfo> {
        try {
            // If decoding throws, the error is logged and an empty list is returned. A null result
            // also falls through to an empty list.
            var accounts = GsonUtils.fromJson(PrefUtils.getSettingString(accountKey), AccountsInfo::class.java)
            if (accounts != null) {
                return accounts.accounts
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ArrayList()
    }

    private fun saveAccounts(accounts: AccountsInfo) {
        PrefUtils.setSettingString(accountKey, GsonUtils.toJson(accounts))
    }

    fun getAdapterAccount(): List<Account> {
        var accounts = getAccounts()
        var adapterAccounts = ArrayList<Account>()
        for (ac in accounts) {
            // Records still holding an empty address are left out.
            if (!ac.address.isEmpty()) {
                adapterAccounts.add(Account(ac.address))
            }
        }
        return adapterAccounts
    }

    /**
     * The argument is compared with each record's address, not its publicKey field. The first
     * match is returned, or null if none matches.
     */
    fun getAccount(publicKey: String): AccountInfo? {
        var accounts = getAccounts()
        for (ac in accounts) {
            if (ac.address == publicKey) {
                return ac
            }
        }
        return null
    }

    /**
     * Drops every record with this address and saves the rest. It saves even when nothing matched.
     */
    fun delAccount(address: String) {
        var accounts = getAccounts()
        var remainingAccounts = accounts.filter { address != it.address }
        saveAccounts(AccountsInfo(remainingAccounts as MutableList<AccountInfo>))
    }

    fun addAccount(accountInfo: AccountInfo) {
        // Deleting first and then rereading keeps one record per address. For example, stored [A,
        // B] plus a new A becomes [B, A].
        delAccount(accountInfo.address)
        var accounts = getAccounts()
        accounts.add(accountInfo)
        saveAccounts(AccountsInfo(accounts))
    }
}
