/*
 * Reports the device's wlan0 hardware address with the configured user id, either queued on an
 * UpsertAggregator job or posted directly. collectAndReport sends it only when the location and
 * Wi-Fi-state permissions are both granted. Otherwise it requests the missing ones once, and
 * OnPermission reruns it on the IO scope after a grant. The time of the last successful direct
 * post, kept in PreferenceStore, throttles later reports.
 */
package com.calvelia.nfresponder.apis.utils.connectivity

import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import app.json2.JsonBuilder
import app.net.ApiClient
import app.net.ApiResponse
import app.net.ResponseListener
import app.net.ServerUrlBuilder
import app.secure.storage.PreferenceStore
import app.time2.TimeUtil

import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.UpsertAggregator
import com.calvelia.nfresponder.apis.ui.permissions.PermissionManager

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class NetworkAdaptersManager {

    /**
     * Attached to queued MAC jobs; it ignores success and final errors and returns false for every
     * single error.
     */
    class JobCallbacks : ResponseListener {
        override fun onSingleError(error: ApiResponse): Boolean = false
        override fun onFinalError(error: ApiResponse) = Unit
        override fun onSuccess(retcode: ApiResponse) = Unit
    }

    /**
     * Set by the first call that finds permissions missing and never reset, so permission requests
     * go out at most once per manager.
     */
    private val started = AtomicBoolean(false)
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + Dispatchers.IO)
    private val permissionListener = OnPermission()

    /**
     * Takes the first interface whose name contains wlan0, ignoring case, and formats its address
     * as uppercase hex pairs, e.g. bytes 0A 1B 2C 3D 4E 5F give 0A:1B:2C:3D:4E:5F; returns an
     * empty string if none is found or the lookup throws.
     */
    private fun getMacAddress(): String {
        try {
            val macAddress = Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
                .find { it.name.contains("wlan0", ignoreCase = true) }
                ?.hardwareAddress
                ?.joinToString(":") { "%02X".format(it) }
                .orEmpty()
            return macAddress
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return ""
    }

    /**
     * Returns true once the report is queued or posted. Strings of six characters or fewer, empty
     * included, are skipped, as are reports within onlyIfOlderThan ms of the stored time; a
     * non-null transaction is committed on every path.
     */
    private fun reportMacAddress(
        context: Context,
        mac: String,
        transaction: UpsertAggregator.JobHandle?,
        onlyIfOlderThan: Long
    ): Boolean {
        if (mac.length > 6) {
            val lastTime = PreferenceStore.getLong(context, "LastReportedMacAddress", -1)
            if (TimeUtil.elapsedSince(lastTime) >= onlyIfOlderThan) {
                val json = JsonBuilder()
                    .putNumber("UpdatePolicy", 1)
                    .putBuilder(
                        "User",
                        JsonBuilder()
                            .putString("MacAddress", mac)
                            .putNumber("UserId", ConfigurationStore.getInstance().userId)
                    )
                    .getJson()
                // Queued reports leave LastReportedMacAddress unchanged, so only direct posts
                // reset the throttle.
                if (transaction != null) {
                    transaction.addJson(json).addCallbacks(JobCallbacks()).commit("MACPRINT")
                } else {
                    val client = ApiClient()
                    val url = ServerUrlBuilder().upsertUserBuilder().toString()
                    val response = client.post(url, json.toString())
                    // The stored time is not updated on failure, so the next call is not held back
                    // by the throttle.
                    if (!response.isSuccessful()) {
                        return false
                    }
                    PreferenceStore.putLong(
                        context,
                        "LastReportedMacAddress",
                        TimeUtil.systemNowMillis()
                    )
                }
                return true
            }
        }
        transaction?.commit("MACPRINT - skipped")
        return false
    }

    // Returns the permissions that are not granted yet.
    private fun hasPermissions(
        context: Context,
    ): Set<PermissionManager.Permission> {
        val mandatoryPermissions = listOf(
            PermissionManager.Permission.LOCATION,
            PermissionManager.Permission.ACCESS_WIFI_STATE
        )
        return mandatoryPermissions
            .filter { perm ->
                ContextCompat.checkSelfPermission(
                    context,
                    perm.permissionName,
                ) != PackageManager.PERMISSION_GRANTED
            }
            .toSet()
    }

    /**
     * forceSend passes Long.MIN_VALUE, which any elapsed time meets; otherwise the limit is
     * 1000*60*10 = 600000 ms. When permissions are missing nothing is sent, but transaction is
     * still committed.
     */
    fun collectAndReport(
        context: Context,
        transaction: UpsertAggregator.JobHandle?,
        forceSend: Boolean
    ) {
        val missingPermissions = hasPermissions(context)

        if (missingPermissions.isEmpty()) {
            reportMacAddress(
                context,
                getMacAddress(),
                transaction,
                onlyIfOlderThan = if (forceSend) Long.MIN_VALUE else (1000 * 60 * 10).toLong() // 10_mn
            )
        } else {
            if (started.compareAndSet(false, true)) {
                // Every request shares one OnPermission whose weak context is replaced each time,
                // so the latest context is the one used on grant.
                missingPermissions.forEach { permission ->
                    PermissionManager
                        .getInstance()
                        .requestPermission(
                            context,
                            permission,
                            permissionListener.apply { setContext(WeakReference(context)) }
                        )
                }
            }
            transaction?.commit("MACPRINT")
        }
    }

    companion object {

        private var instance: NetworkAdaptersManager? = null

        fun getInstance(): NetworkAdaptersManager {
            if (instance == null) {
                instance = NetworkAdaptersManager()
            }
            return instance!!
        }
    }

    inner class OnPermission : PermissionManager.PermissionCallback {

        private var contextRef: WeakReference<Context>? = null
        override fun onDenied(permission: PermissionManager.Permission) {
        }

        /**
         * Reruns without a transaction or force, so it posts directly under the throttle; nothing
         * happens if the context is gone. If the other permission is still missing, started blocks
         * a new request.
         */
        override fun onGranted(permission: PermissionManager.Permission) {
            val ctx = contextRef?.get()
            if (ctx != null) {
                scope.launch(Dispatchers.IO) {
                    collectAndReport(ctx, null, false)
                }
            }
        }

        fun setContext(context: WeakReference<Context>) {
            this.contextRef = context
        }
    }
}
