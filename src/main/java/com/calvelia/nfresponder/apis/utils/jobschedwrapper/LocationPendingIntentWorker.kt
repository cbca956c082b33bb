/*
 * Fires a location readout broadcast to LocationWatchdogBroadcastReceiver from a one-shot
 * background job that runs about ten seconds after scheduling. schedulePendingIntent packs a
 * PendingIntentHolder's code, tag and request id into input Data through buildInputData. It then
 * enqueues the request as unique work named by the caller's tag. doWork reads the same keys back,
 * rebuilds the broadcast PendingIntent and sends it, so the key strings in buildInputData and
 * doWork must stay in step.
 */
package com.calvelia.nfresponder.apis.utils.jobschedwrapper

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkerParameters
import com.calvelia.nfresponder.apis.model.location.LocationWatchdogBroadcastReceiver
import androidx.work.Operation
import androidx.work.WorkManager
import pendingintent.PendingIntentHolder
import timber.log.Timber
import java.util.concurrent.TimeUnit

class LocationPendingIntentWorker(private val  appContext: Context,
                                  private val workerParams: WorkerParameters): CoroutineWorker(appContext, workerParams) {
    private fun buildBroadcastPendingIntent(context: Context, pendingIntentCode: Int, tag: String, requestId: Int): PendingIntent {
        val intent = Intent(context, LocationWatchdogBroadcastReceiver::class.java)
                .setAction("com.calvelia.nfresponder.apis.GPS_TRIGGER_READOUT_ACTION")
                .putExtra("RequestLamportId", requestId)
                .putExtra("tag", tag)

        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent with the same request code
        // take this run's extras, so the newest requestId and tag reach the receiver.
        val pendingIntent = PendingIntent.getBroadcast(
                context,
                pendingIntentCode,
                intent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return pendingIntent
    }

    @Throws(PendingIntent.CanceledException::class)
    override suspend fun doWork(): Result {
        Timber.tag("PendingIntentWorker").d("doWork()")
        val inputData = workerParams.inputData
        val context = applicationContext
        // Missing keys fall back to 0 and "undefined", so work without input data still sends a
        // broadcast with request code 0.
        val pendingIntentCode = inputData.getInt("PendingIntentCode", 0)
        val tag: String = inputData.getString("PendingIntentTag") ?: "undefined"
        val requestId = inputData.getInt("PendingIntentRequestId", 0)
        val pendingIntent = buildBroadcastPendingIntent(context, pendingIntentCode, tag, requestId)
        try {
            // A caught failure returns failure rather than retry, so WorkManager does not apply
            // the backoff criteria set in schedulePendingIntent to it.
            pendingIntent.send()
        } catch (t: RuntimeException) {
            Timber.tag("PendingIntentWorker").d("doWork(): failed: ${t.message}")

            return Result.failure()
        }
        Timber.tag("PendingIntentWorker").d("doWork(): success")

        return Result.success()
    }

    companion object {
        /**
         * The tag is used as the unique work name, matching the name given in
         * schedulePendingIntent, not as a WorkRequest tag.
         */
        fun cancelWorkByTag(context: Context, tag: String): Operation {
            val workManagerProxy = WorkManager.getInstance(context)

            return workManagerProxy.cancelUniqueWork(tag)
        }

        fun schedulePendingIntent(context: Context, tag: String, pendingIntentHolder: PendingIntentHolder): Operation {
            Timber.tag("PendingIntentWorker").d("schedulePendingIntent()")
            val inputData = buildInputData(pendingIntentHolder)
            // The first run waits at least 10 seconds; a linear 10 000 ms backoff would only come
            // into play if a run returned retry.
            val req = OneTimeWorkRequestBuilder<LocationPendingIntentWorker>()
                    .setInputData(inputData)
                    .setInitialDelay(10, TimeUnit.SECONDS)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                    .build()
            val workManagerProxy = WorkManager.getInstance(context)

            // KEEP leaves pending or running work with the same name in place and drops this
            // request, so repeated calls do not push the broadcast further back.
            return workManagerProxy.enqueueUniqueWork(tag, ExistingWorkPolicy.KEEP, req)
        }

        fun buildInputData(pendingIntentHolder: PendingIntentHolder): Data {
            val builder = Data.Builder()
            builder.putInt("PendingIntentCode", pendingIntentHolder.code)
            builder.putString("PendingIntentTag", pendingIntentHolder.tag)
            builder.putInt("PendingIntentRequestId", pendingIntentHolder.requestId)

            return builder.build()
        }
    }
}
