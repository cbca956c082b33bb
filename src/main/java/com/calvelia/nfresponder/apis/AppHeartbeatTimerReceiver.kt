/*
 * Arms a repeating wake-up alarm and, each time it fires, starts ShellService with its heartbeat
 * action from the main thread. scheduleHeartbeat stores the rate in companion state and either
 * arms the alarm or, for a null rate, cancels it.
 */
package com.calvelia.nfresponder.apis

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.time2.TimeUtil
import com.calvelia.nfresponder.apis.lifecycle.ShellService
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * This class will receive the AlarmManager events and will initiate the heartbeat.
 */
class AppHeartbeatTimerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        heartbeatRate?.let {
            val currentTimeFormatter = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
            val sysTimeStr = currentTimeFormatter.format(Date(it + TimeUtil.systemNowMillis()))
        }

        // The service start is posted to the main thread rather than run inside onReceive.
        JobManager.postMain { sendHeartbeat(context) }
    }

    companion object {
        private var heartbeatRate: Long? = null

        private fun sendHeartbeat(context: Context) {
            val service = ShellService
            service.startService(context, service.alarmHeartbeatAction)
        }

        fun scheduleHeartbeat(context: Context, rate: Long?) {
            heartbeatRate = rate
            // Arming and cancelling both build this same action and request code, so cancel finds
            // the PendingIntent that arming registered.
            val intent = Intent(context.applicationContext, AppHeartbeatTimerReceiver::class.java).setAction(
                "com.calvelia.nfresponder.apis.HEARTBEAT_BROADCAST_ACTION")

            val sender = PendingIntent.getBroadcast(context, 12850, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (rate != null) {
                // The first alarm comes about one minute from now, then roughly every rate
                // milliseconds; inexact repeating lets the system shift deliveries.
                alarmManager.setInexactRepeating(
                    AlarmManager.RTC_WAKEUP, TimeUtil.systemNowMillis() + 60_000,
                    rate, sender)
            } else {
                alarmManager.cancel(sender)
            }
        }
    }
}
