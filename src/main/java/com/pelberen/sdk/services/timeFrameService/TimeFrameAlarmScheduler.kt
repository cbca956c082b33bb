/*
 * Schedules and cancels a single exact wake-up alarm for time frames. Both methods build their
 * PendingIntent with request code 1111, so a later schedule call replaces the earlier alarm.
 * cancelAlarm only matches an alarm whose scheduled intent is filter-equal to an explicit intent
 * for TimeFrameAlarmReceiver; extras are not compared.
 */
package com.pelberen.sdk.services.timeFrameService

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.Toast

class TimeFrameAlarmScheduler {
    companion object {
        /**
         * timeInMillis is wall-clock time, because the alarm uses RTC_WAKEUP. Returns true once
         * the alarm is set. If the system refuses exact alarms with a SecurityException, it shows
         * a toast and returns false.
         */
        fun scheduleExactAlarm(context: Context, timeInMillis: Long, intent: Intent): Boolean {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Same request code as in cancelAlarm, so the scheduled alarm can be cancelled there
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                1111,
                intent,
                PendingIntent.FLAG_IMMUTABLE,
            )

            try {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent)
                return true
            } catch (e: SecurityException) {
                Toast.makeText(context, "Failed to set Time frame due to battery optimization", Toast.LENGTH_LONG).show()
            }
            return false
        }

        fun cancelAlarm(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                1111,
                Intent(context, TimeFrameAlarmReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )

            alarmManager.cancel(pendingIntent)
        }

    }
}
