/*
 * Keeps the server's record of this user's location permission and Bluetooth state up to date.
 * runCycle passes one shared listener to PermissionManager for both permissions and registers a
 * Bluetooth state receiver. Both paths lead to reportPermissions, which reads the current state of
 * both, saves it in PrefsStore under each permission's enum name, and queues a WorkManager job
 * that needs a network connection. That job turns the JSON snapshot back into PermissionsData and
 * sends it with upsertUser. shutdown detaches both sources and resets the saved states to Unknown.
 */
package com.calvelia.nfresponder.apis.features.permissions.repo

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.net.ApiClient
import app.net.ServerUrlBuilder
import app.permissions2.PermissionsData
import app.secure.storage.PrefsStore
import app.work.SuspendableWorker
import api.UserService
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.calvelia.nfresponder.apis.features.permissions.model.MobilePermission
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.ui.permissions.PermissionManager
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

class PermissionsRepo(private val appContext: Context) : SuspendableWorker, KoinComponent {

    /**
     * WorkManager builds this worker itself from the class given in enqueueSendWorker, so it needs
     * this (Context, WorkerParameters) constructor. It reads its payload only from the
     * "permissionData" input key.
     */
    class SendPermissionsDataWorker(
        private val context: Context, workerParams: WorkerParameters,
    ) : CoroutineWorker(context, workerParams) {

        /**
         * Built on first use, once per worker instance. The trailing "/" is added because Retrofit
         * requires a base URL that ends in a slash.
         */
        private val api: UserService by lazy {
            Retrofit.Builder()
                .addConverterFactory(
                    GsonConverterFactory.create(
                        GsonBuilder()
                            .setLenient()
                            .create()
                    )
                )
                .baseUrl(ServerUrlBuilder().buildPathString() + "/")
                .build()
                .create(UserService::class.java)
        }

        override suspend fun doWork(): Result {
            // Uses the companion's shared Gson, the same one enqueueSendWorker used to serialize
            // the snapshot.
            val data: PermissionsData = gson
                .fromJson(
                    inputData.getString("permissionData"),
                    PermissionsData::class.java
                )

            // Only an IOException is turned into Result.failure(), which WorkManager treats as
            // final with no retry. Any other exception escapes doWork.
            try {
                api.upsertUser(
                    ApiClient.defaults.token(),
                    ConfigurationStore.instance.orgId,
                    data,
                )
            } catch (e: IOException) {
                return Result.failure()
            }

            return Result.success()
        }
    }

    /**
     * Grant and denial are handled the same way, because the value reported is read fresh from the
     * system rather than taken from the callback.
     */
    class PermissionStateListener(private val repo: PermissionsRepo) :
        PermissionManager.PermissionCallback {

        override fun onDenied(permission: PermissionManager.Permission) {
            val permissionsRepo = repo
            val permissionsList = permissionsRepo.permissions
            // Skips permissions outside the tracked pair. It also skips a permission whose live
            // state matches the saved one; for example, saved InUse and still InUse sends nothing.
            if (permissionsList.contains(permission) && permissionsRepo.hasPermissionChanged(
                    permission
                )
            ) {
                permissionsRepo.reportPermissions(permission)
            }
        }

        override fun onGranted(permission: PermissionManager.Permission) {
            val permissionsRepo = repo
            val permissionsList = permissionsRepo.permissions
            if (permissionsList.contains(permission) && permissionsRepo.hasPermissionChanged(
                    permission
                )
            ) {
                permissionsRepo.reportPermissions(permission)
            }
        }
    }

    companion object {
        const val LIMIT: Int = 8
        private const val TAG = "PermissionsRepo"

        /**
         * Shared by the repo, which serializes the work input, and the worker, which parses it
         * back.
         */
        private val gson: Gson by lazy {
            Gson()
        }
    }

    private fun isBluetoothEnabled(): Boolean =
        BluetoothAdapter.getDefaultAdapter()?.isEnabled == true

    /**
     * A permission that was never saved reads as Unknown. A tracked permission therefore counts as
     * changed on its first check, because getCurrentPermission never returns Unknown for LOCATION
     * or BLUETOOTH.
     */
    private fun loadStoredPermission(permission: PermissionManager.Permission): MobilePermission =
        MobilePermission.fromValue(permissionStore.getInt(permission.name, MobilePermission.Unknown.value))

    private fun storePermission(permission: PermissionManager.Permission, mobilePermission: MobilePermission) {
        permissionStore.put(permission.name, mobilePermission.value)
    }

    // Sends the permission snapshot once a network connection is available.
    private fun enqueueSendWorker(permissionData: PermissionsData) {
        val permissionDataJson = gson.toJson(permissionData)
        val inputData = Data.Builder()
            .put("permissionData", permissionDataJson)
            .build()
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val workRequest = OneTimeWorkRequest.Builder(SendPermissionsDataWorker::class.java)
            .setInputData(inputData)
            .setConstraints(constraints)
            .build()
        WorkManager.getInstance(appContext).enqueue(workRequest)
    }

    // Always reports both Bluetooth and location, whichever permission changed.
    private fun reportPermissions(
        permission: PermissionManager.Permission
    ) {
        val bluetoothPermission = getCurrentPermission(PermissionManager.Permission.BLUETOOTH)
        val locationPermission = getCurrentPermission(PermissionManager.Permission.LOCATION)
        // Saved before the upload is queued. Later change checks compare against this state even
        // if the upload is still pending or fails.
        storePermission(PermissionManager.Permission.BLUETOOTH, bluetoothPermission)
        storePermission(PermissionManager.Permission.LOCATION, locationPermission)

        val user = PermissionsData.User2(
            userId = ConfigurationStore.instance.userDetails.userId,
            mobileUserBtPermission = bluetoothPermission,
            mobileUserLocationPermission = locationPermission
        )
        val data = PermissionsData(user)
        enqueueSendWorker(data)
    }

    /**
     * Keys are Permission enum names, shared by loadStoredPermission, storePermission and
     * shutdown.
     */
    private val permissionStore = PrefsStore(appContext)
    private val permissionManager = PermissionManager.getInstance()

    private val permissions = listOf(PermissionManager.Permission.LOCATION, PermissionManager.Permission.BLUETOOTH)
    /**
     * A single instance, so shutdown hands unregisterCallback the same object that runCycle passed
     * to requestPermission.
     */
    private val listener: PermissionManager.PermissionCallback by lazy { PermissionStateListener(this) }
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val action = intent.action
            // The check matches the value of BluetoothAdapter.ACTION_STATE_CHANGED, which the
            // registered filter already restricts to.
            if (action?.contains("android.bluetooth.adapter.action.STATE_CHANGED") != true) return

            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            // The TURNING_ON and TURNING_OFF states are ignored. This path reports without calling
            // hasPermissionChanged, so each on or off broadcast queues an upload.
            if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_ON) {
                reportPermissions(PermissionManager.Permission.BLUETOOTH)
            }
        }
    }

    /**
     * 0 is PackageManager.PERMISSION_GRANTED.
     */
    private fun isPermissionGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(appContext, permission) == 0

    private fun getCurrentPermission(permission: PermissionManager.Permission): MobilePermission {
        when (permission) {
            PermissionManager.Permission.LOCATION -> {
                // Background location alone is enough for Always. InUse needs both coarse and
                // fine; for example, coarse granted without fine gives Off.
                if (isPermissionGranted("android.permission.ACCESS_BACKGROUND_LOCATION")) {
                    return MobilePermission.Always
                }
                if (isPermissionGranted("android.permission.ACCESS_COARSE_LOCATION") && isPermissionGranted("android.permission.ACCESS_FINE_LOCATION")) {
                    return MobilePermission.InUse
                }
                return MobilePermission.Off
            }
            PermissionManager.Permission.BLUETOOTH -> {
                // For Bluetooth, this reports whether the adapter is switched on, not a runtime
                // grant. A device with no adapter reports Off.
                return if (isBluetoothEnabled()) {
                    MobilePermission.Always
                } else {
                    MobilePermission.Off
                }
            }
            else -> return MobilePermission.Unknown
        }
    }

    private fun hasPermissionChanged(permission: PermissionManager.Permission): Boolean {
        return loadStoredPermission(permission).value != getCurrentPermission(permission).value
    }

    override fun getKoin(): Koin = super.getKoin()

    /**
     * Listeners are attached first and then the receiver. Each call to runCycle registers the
     * receiver again.
     */
    override suspend fun runCycle() {
        permissions.forEach {
            permissionManager.requestPermission(appContext, it, listener)
        }
        appContext.registerReceiver(bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    override suspend fun shutdown() {
        permissionManager.unregisterCallback(listener)
        // unregisterReceiver throws if the receiver was never registered. That error is swallowed,
        // so calling shutdown before runCycle still resets the saved states.
        try {
            appContext.unregisterReceiver(bluetoothStateReceiver)
        } catch (_: Throwable) { }
        // Reset stored states so the next cycle reports them again.
        permissions.forEach {
            permissionStore.put(it.name, MobilePermission.Unknown.value)
        }
    }
}
