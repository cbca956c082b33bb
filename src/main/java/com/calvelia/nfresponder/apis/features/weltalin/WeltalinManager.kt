package com.calvelia.nfresponder.apis.features.weltalin

import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import com.calvelia.nfresponder.apis.R
import app.secure.storage.PreferenceStore
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.service.WeltalinLocationService
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import org.weltalin.android_sdk.SdkArgs
import org.weltalin.android_sdk.WeltalinServiceController
import org.weltalin.android_sdk.rest_api.WeltalinRest

/**
 * Central manager responsible for initializing and starting the Weltalin SDK.
 *
 * This object ensures the SDK is started **only when required**, based on an
 * organization configuration flag.
 */
object WeltalinManager {

    /** A server of the SDK: the stored setting [key] (default preferences), else server.xml's [res], else [code]. */
    private fun server(context: Context, key: String, res: Int, code: String): String =
        (PreferenceManager.getDefaultSharedPreferences(context).getString(key, null) ?: context.getString(res)).ifBlank { code }

    /**
     * Checks if Weltalin should be enabled for the current organization, and starts it if so.
     *
     * The start condition is determined by the organization config flag with ID 309.
     * If this flag is enabled in the organization config, the SDK will be initialized and
     * background services started.
     *
     * @param context The [Context] used to retrieve preferences and initialize the SDK.
     */
    suspend fun startIfRequired(context: Context){
        if (!ConfigurationStore.instance.orgConfigs.flagCheck(309)) return

        val authTarget = server(context, "weltalin_auth_target", R.string.weltalin_auth_target, "https://http-test-api.weltalin.id")
        // The device is registered once; its id is kept in preferences so later starts reuse it
        // instead of registering again.
        var deviceID = PreferenceStore.getString(context , "weltalin_device_id", "")
        if (deviceID.isEmpty()) {
            val rest = WeltalinRest(
                target = authTarget,
                apiKey = "<WELTALIN_API_KEY>")
            val userId = ConfigurationStore.instance.userId.toString()
            // If registerDevice throws, nothing is stored and the next call tries registration
            // again.
            deviceID = rest.registerDevice(userId)
            PreferenceStore.putString(context, "weltalin_device_id", deviceID)
        }

        // The REST host here should stay the same as the one used for registration above, since
        // the stored device id came from it.
        val sdkArgs = SdkArgs(
                apiKey = "<WELTALIN_API_KEY>",
                deviceId = deviceID,
                locationId = "",
                authTarget = authTarget,
                ingesterTarget = server(context, "weltalin_ingester_target", R.string.weltalin_ingester_target, "grpc-test-api.weltalin.id:443"),
                streamerTarget = "trajectory-streamer-test.weltalin.id",
            )

        WeltalinServiceController.startDataCollection(
            ctx = context,
            args = sdkArgs,
            notification = NotificationsWrapper.createForegroundNotification(context),
            persistService = true,
        )

        val weltalinIntent = Intent(context, WeltalinLocationService::class.java)
        // Android requires a service started this way to call startForeground within a few
        // seconds, or the app is stopped.
        context.startForegroundService(weltalinIntent)
    }

}
