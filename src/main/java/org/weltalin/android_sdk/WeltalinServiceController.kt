/*
 * Builds explicit Intents for WeltalinService and starts that service with them. Every public
 * method goes through baseIntent, which attaches the shared settings extras, and then adds its own
 * action string and any extras specific to that action. The get*Intent methods only build and
 * return the Intent, while the start and stop methods also hand it to the Context. The extras are
 * keyed by fixed strings, so renaming a key or action here changes what the service receives.
 */
package org.weltalin.android_sdk

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Build
import java.io.File

/**
 * Matches the true default of disableForwardAndroidLocation in WeltalinServiceController.
 */
private const val DEFAULT_DISABLE_FORWARD_ANDROID_LOC = true

object WeltalinServiceController {

    /**
     * Sets WeltalinService as the explicit target component. It always writes the persist, sync
     * mode, prediction and location-forwarding extras, so the service can read those keys no
     * matter which action is sent. Passing syncMode to putExtra only compiles if SyncMode is
     * Serializable or Parcelable.
     */
    private fun baseIntent(
        ctx: Context,
        notification: Notification?,
        persistService: Boolean,
        syncMode: SyncMode,
        forwardPredictions: Boolean,
        disableForwardAndroidLocation: Boolean,
    ): Intent {
        return Intent(ctx, WeltalinService::class.java)
            .apply {
                // A null notification leaves the key out of the Intent rather than storing a null
                // value under it.
                if (notification != null) {
                    putExtra("service_notfication", notification)
                }
                putExtra("service_persist", persistService)
                putExtra("service_sync_mode", syncMode)
                putExtra("service_forward_predictions", forwardPredictions)
                putExtra("service_disable_forward_android_location", disableForwardAndroidLocation)
            }
    }


    /**
     * Uses action ACTION.CONTINUE and carries only the shared extras. By default persistence is
     * off, sync mode is Cloud, predictions are not forwarded, and Android location forwarding is
     * disabled.
     */
    @JvmStatic
    fun getIdleIntent(
        ctx: Context,
        notification: Notification?,
        persistService: Boolean = false,
        syncMode: SyncMode = SyncMode.Cloud,
        forwardPredictions: Boolean = false,
        disableForwardAndroidLocation: Boolean = true,
    ) = baseIntent(
        ctx = ctx,
        notification = notification,
        persistService = persistService,
        syncMode = syncMode,
        forwardPredictions = forwardPredictions,
        disableForwardAndroidLocation = disableForwardAndroidLocation
    ).setAction("ACTION.CONTINUE")

    /**
     * The same as the idle Intent with the same defaults, except that the action is ACTION.START
     * and the SdkArgs are attached under service_args.
     */
    @JvmStatic
    fun getStartIntent(
        ctx: Context,
        args: SdkArgs,
        notification: Notification?,
        persistService: Boolean = false,
        syncMode: SyncMode = SyncMode.Cloud,
        forwardPredictions: Boolean = false,
        disableForwardAndroidLocation: Boolean = true,
    ) = baseIntent(
        ctx = ctx,
        notification = notification,
        persistService = persistService,
        syncMode = syncMode,
        forwardPredictions = forwardPredictions,
        disableForwardAndroidLocation = disableForwardAndroidLocation
    )
        .setAction("ACTION.START")
        .putExtra("service_args", args)

    /**
     * Uses action ACTION.STOP with the shared extras only and no SdkArgs.
     */
    @JvmStatic
    fun getStopIntent(
        ctx: Context,
        notification: Notification?,
        persistService: Boolean = false,
        syncMode: SyncMode = SyncMode.Cloud,
        forwardPredictions: Boolean = false,
        disableForwardAndroidLocation: Boolean = true,
    ) = baseIntent(
        ctx = ctx,
        notification = notification,
        persistService = persistService,
        syncMode = syncMode,
        forwardPredictions = forwardPredictions,
        disableForwardAndroidLocation = disableForwardAndroidLocation
    ).setAction("ACTION.STOP")


    /**
     * The lint suppression covers startForegroundService, which needs API 26; the SDK_INT check
     * below keeps that call from running on older versions.
     */
    @SuppressLint("NewApi")
    @JvmStatic
    fun startDataCollection(
        ctx: Context,
        args: SdkArgs,
        notification: Notification?,
        persistService: Boolean = false,
        syncMode: SyncMode = SyncMode.Cloud,
        forwardPredictions: Boolean = false,
        disableForwardAndroidLocation: Boolean = true,
    ) {
        val intent = getStartIntent(
            ctx, args, notification, persistService, syncMode, forwardPredictions,
            disableForwardAndroidLocation
        )
        // From Android O onward a foreground-service start obliges the started service to call
        // startForeground soon after, or the system stops the app. Older versions use a plain
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent)
        } else {
            ctx.startService(intent)
        }
    }


    /**
     * Unlike startDataCollection, this always uses startService. The sync mode is fixed to Cloud,
     * predictions are forwarded, and location forwarding is disabled. Speed defaults to 1, and the
     * start and end defaults of 0 and Long.MAX_VALUE cover the widest range a Long allows. The
     * File is passed as a Serializable extra.
     */
    @JvmStatic
    fun startMockTrackSession(
        ctx: Context,
        file: File,
        speed: Int = 1,
        repeat: Boolean = false,
        start: Long = 0,
        end: Long = Long.MAX_VALUE,
        notification: Notification?,
        persistService: Boolean = false,
    ) {
        ctx.startService(
            baseIntent(
                ctx = ctx,
                notification = notification,
                persistService = persistService,
                syncMode = SyncMode.Cloud,
                forwardPredictions = true,
                disableForwardAndroidLocation = true
            )
                .setAction("ACTION.TRACK_MOCK_TRAJECTORY")
                .putExtra("mock_traj_file", file)
                .putExtra("mock_traj_speed", speed)
                .putExtra("mock_traj_repeat", repeat)
                .putExtra("mock_traj_start", start)
                .putExtra("mock_traj_end", end)
        )
    }

    /**
     * Sends the ACTION.CONTINUE Intent through startService, without the foreground path that
     * startDataCollection uses on newer Android versions.
     */
    @JvmStatic
    fun startServiceIdle(
        ctx: Context,
        notification: Notification?,
        persistService: Boolean = false,
        syncMode: SyncMode = SyncMode.Cloud,
        forwardPredictions: Boolean = false,
        disableForwardAndroidLocation: Boolean = true,
    ) {
        ctx.startService(
            getIdleIntent(
                ctx = ctx,
                notification = notification,
                persistService = persistService,
                syncMode = syncMode,
                forwardPredictions = forwardPredictions,
                disableForwardAndroidLocation = disableForwardAndroidLocation
            )
        )
    }

    /**
     * Attaches TrackArgs under track_args and uses the same fixed sync mode, prediction and
     * location settings as the mock session.
     */
    @JvmStatic
    fun startTestTrackExternalSession(
        ctx: Context,
        args: TrackArgs,
        notification: Notification?,
        persistService: Boolean = false,
    ) {
        ctx.startService(
            baseIntent(
                ctx = ctx,
                notification = notification,
                persistService = persistService,
                syncMode = SyncMode.Cloud,
                forwardPredictions = true,
                disableForwardAndroidLocation = true
            )
                .setAction("ACTION.TRACK_EXTERNAL_SESSION")
                .putExtra("track_args", args)
        )
    }

    /**
     * Stopping is done by delivering ACTION.STOP through startService rather than calling
     * stopService, so the service itself decides how to stop.
     */
    @JvmStatic
    fun stopDataCollection(
        ctx: Context,
        notification: Notification?,
        persistService: Boolean = false,
        syncMode: SyncMode = SyncMode.Cloud,
        forwardPredictions: Boolean = false,
        disableForwardAndroidLocation: Boolean = true,
    ) {
        ctx.startService(
            getStopIntent(
                ctx = ctx,
                notification = notification,
                persistService = persistService,
                syncMode = syncMode,
                forwardPredictions = forwardPredictions,
                disableForwardAndroidLocation = disableForwardAndroidLocation
            )
        )
    }


    /**
     * Uses the same fixed settings as startMockTrackSession and carries no mock-file extras.
     */
    @JvmStatic
    fun stopMockTrackSession(
        ctx: Context,
        notification: Notification?,
        persistService: Boolean = false,
    ) {
        ctx.startService(
            baseIntent(
                ctx = ctx,
                notification = notification,
                persistService = persistService,
                syncMode = SyncMode.Cloud,
                forwardPredictions = true,
                disableForwardAndroidLocation = true
            )
                .setAction("ACTION.STOP_TRACK_MOCK_TRAJECTORY")
        )
    }

    /**
     * Sends action ACTION.STOP_TRACK with the same fixed settings as
     * startTestTrackExternalSession.
     */
    @JvmStatic
    fun stopTestTrackExternalSession(
        ctx: Context,
        notification: Notification?,
        persistService: Boolean = false,
    ) {
        ctx.startService(
            baseIntent(
                ctx = ctx,
                notification = notification,
                persistService = persistService,
                syncMode = SyncMode.Cloud,
                forwardPredictions = true,
                disableForwardAndroidLocation = true
            )
                .setAction("ACTION.STOP_TRACK")
        )
    }

}
