package org.weltalin.android_sdk.util

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings

object Utils {
    fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Returns "noversion" when the package lookup fails or versionName is null, so a
     * NameNotFoundException never escapes.
     */
    fun getAppVersion(context: Context): String {
        var result = "noversion"
        try {
            val pkgMgr = context.packageManager
            val pi = getPackageInfoCompat(pkgMgr, context.packageName, 0)
            result = pi.versionName ?: result
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return result
    }
}
