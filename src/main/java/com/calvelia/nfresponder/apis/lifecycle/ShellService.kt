package com.calvelia.nfresponder.apis.lifecycle

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import app.receiver.IntentHandler
import com.calvelia.nfresponder.apis.lifecycle.sequences.SequenceType
import com.calvelia.nfresponder.apis.model.communication.CommunicationMonitor
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import com.calvelia.nfresponder.apis.utils.threading.JMCoroutines
import org.koin.core.context.GlobalContext
import permissions.RunningManPreference

/**
 * The app's long running service. Every start request carries an action, which it turns into the
 * matching [LifeCycleShell] sequence.
 */
class ShellService : Service() {

    /**
     * Implemented by classes named in a wake-up intent's "WakeyClassExtra"; WakeySequence makes one
     * with its no-argument constructor and hands it the intent's extras.
     */
    interface WakeyWakeyListener {
        fun wakeyWakey(context: Context, bundle: Bundle)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started as a foreground service (pending intents of geofences), so it must show its
        // notification at once; it stays only while the user keeps the permanent notification on
        // (Settings, Utilities, whose switch starts this service with nopAction).
        startForeground(FOREGROUND_ID, NotificationsWrapper.createForegroundNotification(this))
        if (!RunningManPreference.isShowRunningMan(this)) stopForeground(STOP_FOREGROUND_REMOVE)

        val extras = intent?.extras ?: Bundle()
        when (intent?.action) {
            ACTION_DESTROY -> {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            startAction -> if (LifeCycleShell.isSetupComplete(this)) runSequence(SequenceType.SETUP, extras)
            refreshConfigAction -> runSequence(SequenceType.REFRESH_CONFIG, extras)
            wakeUpAction -> runSequence(SequenceType.WAKEY_WAKEY, extras)
            notificationAction -> runSequence(SequenceType.ACTION, extras)
            alarmKeepAliveAction -> runSequence(SequenceType.ALARM_CLOCK_KEEP_ALIVE, extras)
            // A network call, so off the main thread, as the app's other calls run.
            alarmHeartbeatAction -> JMCoroutines.launch { CommunicationMonitor.sendKeepAlive(CommunicationMonitor.KeepAliveReason.APP) }
            // GeoFenceEngine's pending intents: the crossing goes to the geofence repository.
            geoFenceCrossingAction -> GlobalContext.get().get<IntentHandler>().handle(this, intent!!)
            else -> Unit
        }
        return START_STICKY
    }

    private fun runSequence(type: SequenceType, extras: Bundle) {
        LifeCycleShell.getShell().runSequenceWithParams(applicationContext, type, extras)
    }

    companion object {
        private const val FOREGROUND_ID = 1001
        private const val PREFIX = "com.calvelia.nfresponder.apis.shell."

        const val ACTION_DESTROY = PREFIX + "DESTROY"
        const val startAction = PREFIX + "START"
        const val nopAction = PREFIX + "NOP"
        const val refreshConfigAction = PREFIX + "REFRESH_CONFIG"
        const val wakeUpAction = PREFIX + "WAKE_UP"
        const val notificationAction = PREFIX + "NOTIFICATION"
        const val alarmKeepAliveAction = PREFIX + "ALARM_KEEP_ALIVE"
        const val alarmHeartbeatAction = PREFIX + "ALARM_HEARTBEAT"
        const val geoFenceCrossingAction = "com.calvelia.nfresponder.apis.GEO_FENCE_CROSSING"

        /**
         * An explicit intent for this service; the caller sets the action.
         */
        fun createIntent(context: Context): Intent = Intent(context, ShellService::class.java)

        fun serviceIntent(context: Context): Intent = createIntent(context)

        fun startService(context: Context, action: String) {
            context.startForegroundService(createIntent(context).setAction(action))
        }
    }
}
