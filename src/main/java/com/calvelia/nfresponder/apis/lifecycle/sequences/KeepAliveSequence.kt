/*
 * Sends one keep-alive through the communication monitor and then schedules a service alarm for
 * the next one, so each run plants the following run. The interval comes from an organization
 * configuration entry. When that entry is absent, non-numeric or not positive, nothing is sent or
 * scheduled.
 */
package com.calvelia.nfresponder.apis.lifecycle.sequences

import android.app.PendingIntent
import android.content.Context
import app.time2.TimeUtil
import com.calvelia.nfresponder.apis.features.common.scheduleAlarm
import com.calvelia.nfresponder.apis.lifecycle.ShellService
import com.calvelia.nfresponder.apis.model.communication.CommunicationMonitor
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import requestcodes.RequestCodeGenerator
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Every specified amount of time, send a keep alive request
 */

class KeepAliveSequence(
        context: Context,
        type: SequenceType
) : Sequence(context, type) {

    companion object {
        private var testMode: Boolean = false
    }

    private val timestampFormat by lazy {
        SimpleDateFormat("yyyy.MM.dd-HH.mm", Locale.getDefault())
    }

    override suspend fun executeInternal() {
        tag = "ALMKeepAlive"


        // Read as a string of minutes, since the value is later multiplied by 60 and 1000; null
        // when the organization has no entry at this key.
        val keepAliveDurationConfig =
                ConfigurationStore.instance.orgConfigs[176]

        // validate keep alive interval
        val keepAliveDurationMins =
                keepAliveDurationConfig?.toLongOrNull()?.takeIf { it > 0 } ?: return

        // the interval is at least 120 minutes, 10 seconds in test mode
        val intervalMilli =
                if (testMode) 10_000L else maxOf(keepAliveDurationMins, 120) * 60 * 1000
        // Example: a configured value of 60 is raised to 120 minutes, which gives 7,200,000 ms
        // added to the current wall-clock time.
        val wakeUpAtMilli = TimeUtil.systemNowMillis() + intervalMilli

        // The keep-alive goes out now, before the alarm is set; the alarm intent carries the
        // ping-on-wake extra so that the woken service can send again.
        CommunicationMonitor.sendKeepAlive(CommunicationMonitor.KeepAliveReason.APP)
        // alarm that wakes the shell service up to send a ping
        val keepAlive =
        PendingIntent.getService(
                context,
                RequestCodeGenerator.requestCodeFor("LIVE"),
                ShellService.createIntent(context).setAction(ShellService.alarmKeepAliveAction)
                        .putExtra("SendPingOnWakeUpExtra", true),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        // The fixed request code together with FLAG_UPDATE_CURRENT makes each run reuse the same
        // PendingIntent and update its extras rather than create another.
        scheduleAlarm(
                context = context,
                pendingIntent = keepAlive,
                scheduleVoidTime = wakeUpAtMilli
        )
    }
}
