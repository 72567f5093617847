// Stand-in for the host wallet-connect SDK's AppUtils: asks the PackageManager for an app.
package com.connect.common.utils

import android.content.Context
import android.content.pm.PackageManager

object AppUtils {
    fun isAppInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
