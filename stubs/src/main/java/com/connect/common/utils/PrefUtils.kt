// Stand-in for the host wallet-connect SDK's PrefUtils: settings kept in the SharedPreferences of
// ConnectManager.context.
package com.connect.common.utils

import android.content.Context
import android.content.SharedPreferences
import com.connect.common.ConnectManager

object PrefUtils {
    private fun preferences(): SharedPreferences =
        ConnectManager.context.getSharedPreferences("connect_common", Context.MODE_PRIVATE)

    fun getSettingString(key: String): String? = preferences().getString(key, null)

    fun setSettingString(key: String, value: String) {
        preferences().edit().putString(key, value).apply()
    }
}
