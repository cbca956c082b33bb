/*
 * Reports the version name, version code, device and debug flag from package info cached in a
 * singleton. The cache starts empty, so refreshPackageInfo must run first. Until it does, the name
 * falls back to "0.0.0" and the code reads 0. Because "0.0.0" matches the 0.x.y pattern,
 * isDebugBuild then returns true.
 */
package zs

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import java.util.Locale

public object AppVersionInfo {
    /**
     * Holds an empty PackageInfo until refreshPackageInfo replaces it.
     */
    private var packageInfo: PackageInfo = PackageInfo()

    private fun loadPackageInfo(context: Context): PackageInfo {
        try {
            return context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (ignore: Exception) {
        }

        // If the lookup fails, the cache gets an empty PackageInfo, so the getters fall back to
        // their defaults.
        return PackageInfo()
    }

    // Debug when the configuration grants the debug permission, or when the version is 0.x.y.
    public fun isDebugBuild(): Boolean {
        return try {
            (ConfigurationStore.isValid && PermissionProfileResolver().isDebugPermission) ||
                getVersionName().matches("^0\\.[0-9]+\\.[0-9]+$".toRegex())
        } catch (e: Exception) {
            // Any exception from the configuration checks counts as not debug.
            false
        }
    }

    /** The security-related checks, for callers that reach them as AppVersionInfo.SecurityChecks. */
    public object SecurityChecks {
        public fun isDebugBuild(): Boolean = AppVersionInfo.isDebugBuild()
    }

    public fun isSnapPackage(context: Context): Boolean {
        // Matches "snap" anywhere in the lower-cased package name.
        return context.packageName.lowercase(Locale.getDefault()).contains("snap")
    }

    public fun getVersionName(): String {
        return try {
            packageInfo.versionName ?: "0.0.0"
        } catch (e: PackageManager.NameNotFoundException) {
            "0.0.0"
        }
    }

    public fun getVersionCode(): Int {
        return try {
            // The long version code is narrowed to Int by toInt.
            PackageInfoCompat.getLongVersionCode(packageInfo).toInt()
        } catch (e: PackageManager.NameNotFoundException) {
            -1
        }
    }

    public fun describeDevice(separator: String): String {
        return listOf(Build.BRAND, Build.DEVICE, Build.MODEL).joinToString(
            separator = separator
        )
    }

    /**
     * Joins the version, a fixed build line, the number and the debug flag, in that order, with
     * the given separator.
     */
    public fun describe(separator: String): String {
        return listOf(
            "Version: ${getVersionName()}",
            "Build 2026-06-18 14:39:45.046466",
            "Number: ${getVersionCode()}",
            "IsDebug: ${isDebugBuild()}",
        ).joinToString(separator = separator)
    }

    public fun refreshPackageInfo(context: Context) {
        packageInfo = loadPackageInfo(context)
    }
}
