/*
 * Schedules and cancels a one-shot broadcast to AutoLogoutAlarmReceiver through AlarmManager. Both
 * methods build the same immutable PendingIntent for that receiver with request code 5555, which
 * lets cancelAutoLogout remove an alarm set by scheduleAutoLogout. Both methods do nothing when
 * the context is null.
 */
package app.autologout

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.widget.Toast
import com.pelberen.sdk.common.logging.Logger
import com.pelberen.sdk.receivers.AutoLogoutAlarmReceiver
import org.slf4j.LoggerFactory

class AutoLogoutAlarm {

    companion object Scheduler {
        private val logger: org.slf4j.Logger = LoggerFactory.getLogger("GpsLocationManager")

        fun cancelAutoLogout(context: Context?) {
            context?.let { ctx ->
                val autoLogoutResetBroadcastIntent = Intent(ctx, AutoLogoutAlarmReceiver::class.java)
                val alarmManager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // The request code and intent must match those in scheduleAutoLogout, because
                // AlarmManager finds the alarm to cancel by PendingIntent equality.
                val pendingIntent = PendingIntent.getBroadcast(ctx, 5555, autoLogoutResetBroadcastIntent,
                    PendingIntent.FLAG_IMMUTABLE)
                alarmManager.cancel(pendingIntent)
                Logger.logDebug(logger, "Auto logout timer canceled.")
            }

        }

        fun scheduleAutoLogout(context: Context?, time: Long) {
            context?.let { ctx ->
                val alarmManager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val autoLogoutResetBroadcastIntent = Intent(ctx, AutoLogoutAlarmReceiver::class.java)
                val pendingIntent = PendingIntent.getBroadcast(ctx, 5555, autoLogoutResetBroadcastIntent,
                    PendingIntent.FLAG_IMMUTABLE)
                try {
                    // The time argument is a delay in milliseconds on the elapsed-realtime clock,
                    // which keeps counting during sleep. For example, 600000 fires ten minutes
                    // from now. The wakeup type and setAndAllowWhileIdle let the alarm fire while
                    // the device is idle.
                    alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time,
                        pendingIntent)
                    Logger.logDebug(logger, "Auto logout timer set.")
                } catch (e: SecurityException) {
                    Logger.logDebug(logger, "Failed to set Auto logout timer due to battery optimization.")
                    Toast.makeText(ctx, "Failed to set Auto logout timer due to battery optimization", Toast.LENGTH_LONG).show()
                }
            }
        }

    }

}
