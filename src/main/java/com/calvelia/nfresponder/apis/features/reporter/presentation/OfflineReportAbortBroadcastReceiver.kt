/*
 * Handles a broadcast that aborts a queued offline report by dismissing its notification and
 * cancelling the unique work named by the job id.
 */
package com.calvelia.nfresponder.apis.features.reporter.presentation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.WorkManager
import reporter.OfflineNotifier

class OfflineReportAbortBroadcastReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A missing or negative job id ends the call, so nothing is cancelled.
        val jobId = intent?.getIntExtra("jobId", -1)?.takeIf { it > -1 } ?: return
        context?.let {
            OfflineNotifier(context).cancelNotification(jobId)
            WorkManager.getInstance(context).cancelUniqueWork(jobId.toString())
        }
    }
}
