/*
 * Keeps one shared instance that asks Android for runtime permissions and passes each result to
 * per-permission callbacks. requestPermissions records the requested names as pending, suspends
 * until any earlier request has finished, then asks the Activity for whichever names are still not
 * granted. The Activity must forward its result to onRequestPermissionsResult. That call completes
 * the shared deferred, which releases any waiting request, and notifies the callbacks registered
 * under each permission name. The companion also checks whether location is available and may show
 * a dialog, open location settings or run the remedies that LocationRequest2 reports.
 */
package com.calvelia.nfresponder.apis.ui.permissions

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.applanga.android.Applanga
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.utils.callbacks.WeakRegister
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain

import app.location3.LocationRequest2
import app.location3.NoRemedy
import app.location3.SolutionRemedy

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred

@Deprecated("")
class PermissionManager private constructor() {
    /**
     * Listeners are stored under the manifest permission string, so every lookup and removal goes
     * through Permission.permissionName.
     */
    private val callbacks = PermissionListenerRegistry()
    /**
     * Names already asked for, which requestPermissions leaves out of new requests; entries stay
     * here until clearPending or removePermissions removes them.
     */
    private val pendingPermissions = mutableSetOf<String>()
    /**
     * Starts already completed with an empty set, so the first requestPermissions call does not
     * wait; each system request gets a fresh incomplete deferred, which onRequestPermissionsResult
     * completes.
     */
    private var pendingResult = CompletableDeferred<Set<String>>(emptySet())
    private val requestInProgress = AtomicBoolean(false)

    enum class Permission(val permissionName: String) {
        READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE),
        CAMERA(Manifest.permission.CAMERA),
        MICROPHONE(Manifest.permission.RECORD_AUDIO),
        LOCATION(Manifest.permission.ACCESS_FINE_LOCATION),
        PHONE_CALLS(Manifest.permission.CALL_PHONE),
        EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
        ACCESS_WIFI_STATE(Manifest.permission.ACCESS_WIFI_STATE),
        BLUETOOTH(Manifest.permission.BLUETOOTH),
        BLUETOOTH_CONNECT(Manifest.permission.BLUETOOTH_CONNECT),
        BLUETOOTH_SCAN(Manifest.permission.BLUETOOTH_SCAN)
    }

    interface PermissionCallback {
        fun onGranted(permission: Permission)
        fun onDenied(permission: Permission)
    }

    private class PermissionListenerRegistry() : WeakRegister<PermissionCallback>() {

        /**
         * Only PERMISSION_DENIED counts as a denial; any other code, including PERMISSION_GRANTED,
         * leads to onGranted.
         */
        fun notifyResult(
            grantResult: Int,
            permission: Permission
        ) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                getCallees(permission.permissionName).forEach {
                    it.onDenied(permission)
                }

            } else {
                getCallees(permission.permissionName).forEach {
                    it.onGranted(permission)
                }
            }
        }

        fun addCallback(permission: Permission, listener: PermissionCallback) {
            this.register(permission.permissionName, listener)
        }

        /**
         * Tries every enum value because the listener may be registered under any of them.
         */
        fun removeCallbackFromAll(listener: PermissionCallback) {
            Permission.values().forEach { removeCallback(it, listener) }
        }

        /**
         * A null permission removes nothing.
         */
        fun removeCallback(permission: Permission?, listener: PermissionCallback) {
            permission?.let {
                this.unregister(it.permissionName, listener)
            }
        }
    }

    /**
     * Returns this so calls can be chained.
     */
    fun clearPending(): PermissionManager {
        pendingPermissions.clear()
        return this
    }

    fun removePermissions(permissions: List<Permission>): PermissionManager {

        permissions.forEach { permission ->
            pendingPermissions.remove(permission.permissionName)

        }
        return this
    }

    private fun isPermissionGranted(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun hasPermission(context: Context, permission: Permission): Boolean =
        isPermissionGranted(context, permission.permissionName)


    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        pendingResult.complete(permissions.toSet())
        // Reverse lookup from manifest string to enum; a result string with no matching enum value
        // maps to null and is skipped below.
        val permissionsState = Permission.values().associate { it.permissionName to it }
        val permissions = permissions.map { permissionsState[it] }
        // Relies on grantResults being index-aligned with permissions, as the platform supplies
        // them.
        permissions.forEachIndexed { index, permission ->
            val grantResult = grantResults[index]
            // Granted and denied results both reach the registered callbacks.
            if (permission != null) {
                callbacks.notifyResult(
                    grantResult,
                    permission
                )

            }
        }
    }

    /**
     * Does not start a request itself: an already granted permission answers at once without
     * registering, otherwise the callback waits for a later result for that permission.
     */
    fun requestPermission(context: Context, permission: Permission, callback: PermissionCallback) {
        if (hasPermission(
                context,
                permission
            )
        ) callback.onGranted(permission) else {
            callbacks.addCallback(permission, callback)
        }
    }

    /**
     * Returns 0 when nothing new is asked for, otherwise the size of the whole pending set. For
     * example, with CAMERA pending, a call for CAMERA and LOCATION keeps only LOCATION, so the
     * pending set grows to 2, and 2 is returned if LOCATION is still ungranted.
     */
    suspend fun requestPermissions(activity: Activity, from: String, permissions: List<Permission>): Int {
        // remove already pending permissions!
        val copy = permissions.map { it.permissionName }.toMutableSet()
            .apply { removeAll(pendingPermissions) }
        if (copy.isEmpty()) return 0
        pendingPermissions.addAll(copy)
        // Waits for the previous system request's result; the new names are already in
        // pendingPermissions by this point, so concurrent callers will not ask for them again.
        while (!pendingResult.isCompleted) pendingResult.await()
        val internalPermissions =
            copy.filterNot { isPermissionGranted(activity, it) }.toSet()
        // Names that turn out to be granted are not removed from pendingPermissions here.
        if (internalPermissions.isEmpty()) return 0
        pendingResult = CompletableDeferred()

        if (internalPermissions.isEmpty()) return 0
        // The request code 1 is fixed and onRequestPermissionsResult does not check it.
        activity.requestPermissions(internalPermissions.toTypedArray(), 1)

        return pendingPermissions.size
    }

    fun unregisterCallback(callback: PermissionCallback) {
        callbacks.removeCallbackFromAll(callback)

    }

    /**
     * Opening settings does not wait for the user, so the permission check runs straight after
     * startActivity returns.
     */
    private suspend fun fixLocation(activity: Activity, checkPermissions: Boolean) {
        if (!LocationRequest2.isProviderEnabled(activity)) {
            activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
        if (checkPermissions && !hasPermission(
                activity,
                Permission.LOCATION
            )
        ) {
            requestPermissions(activity, "fixLocation", listOf(Permission.LOCATION))
        }
    }

    /**
     * lazy uses its synchronized default, so getInstance returns the same instance on every
     * thread.
     */
    companion object {
        private fun createInstance() = PermissionManager()
        private val lazyInstance = lazy(this::createInstance)

        fun getInstance() = lazyInstance.value


        /**
         * fixLocation suspends, so the dialog's plain click handler starts it in a main-thread
         * coroutine.
         */
        private fun onFixLocationClicked(activity: Activity, di: DialogInterface, i: Int) {
            launchOnMain {
                getInstance().fixLocation(activity, true)
            }
        }

        private fun onCancelClicked(di: DialogInterface, i: Int) {
            // do nothing
        }

        /**
         * Checks User's location API availability
         */
        suspend fun checkLocationServices(activity: Activity, shouldAskUser: Boolean): Boolean {
            val locationCapabilityCheck = LocationRequest2.isProviderEnabled(activity)
            // The dialog appears only when the provider is off, the activity is still running and
            // the caller allows asking the user.
            if (!locationCapabilityCheck && !activity.isFinishing && shouldAskUser) {
                Applanga.setNegativeButton(
                    Applanga.setPositiveButton(
                        Applanga.setMessage(
                            AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert),
                            R.string.enableLocationMessage
                        ),
                        R.string.fixIt
                    ) { di, i ->
                        onFixLocationClicked(activity, di, i)
                    },
                    android.R.string.cancel,
                    ::onCancelClicked
                ).show()
            } else if (shouldAskUser) {
                // Reached when the provider is on or the activity is finishing; with the provider
                // on, fixLocation only requests LOCATION if it is missing.
                getInstance().fixLocation(activity, shouldAskUser)
            }
            if (shouldAskUser) {
                // Remedies run whenever asking is allowed, whether or not the dialog was shown.
                LocationRequest2.create(activity).getResolutionSolutions(activity).forEach { remedy ->
                    when (remedy) {
                        is NoRemedy -> {
                            Toast.makeText(activity, R.string.enableLocationMessage, Toast.LENGTH_LONG).show()
                        }
                        is SolutionRemedy -> remedy.solutionLambda()
                        else -> {/* no op */
                        }
                    }
                }
            }
            // Uses the provider state read before any dialog or settings screen, so a change the
            // user makes afterwards is not reflected in this result.
            return locationCapabilityCheck && LocationRequest2.isLocationUsable(activity)
        }
    }
}
