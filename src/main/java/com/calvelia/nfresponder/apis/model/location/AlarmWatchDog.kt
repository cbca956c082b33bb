package com.calvelia.nfresponder.apis.model.location

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.time2.TimeUtil

/**
 * While the device dozes or saves power, regular location updates stall; these alarms wake the
 * location watchdog at a fixed interval instead.
 */
object AlarmWatchDog {

    private const val REQUEST_CODE = 7291
    private const val INTERVAL_MS = 15 * 60 * 1000L
    private const val ACTION = "com.calvelia.nfresponder.apis.GPS_TRIGGER_READOUT_ACTION"

    private fun alarmIntent(context: Context): PendingIntent {
        val intent = Intent(context, LocationWatchdogBroadcastReceiver::class.java)
            .setAction(ACTION)
            .putExtra("tag", "AlarmWatchDog")
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun startAlarmUpdates(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            TimeUtil.systemNowMillis() + INTERVAL_MS,
            INTERVAL_MS,
            alarmIntent(context)
        )
    }

    fun stopAlarmUpdates(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(alarmIntent(context))
    }
}
