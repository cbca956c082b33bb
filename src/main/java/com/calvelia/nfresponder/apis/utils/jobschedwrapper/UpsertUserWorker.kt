/*
 * Sends a user upsert request in the background once a network connection exists. enqueueUpsert
 * stores the uri, method, token, placement time and an optional payload in input Data, then queues
 * the request as unique work under the tag. doWork reads those values and calls ApiClient. On
 * success it stores or clears the token depending on incommunicado state. On failure it retries
 * until two minutes after placement and then gives up.
 */
package com.calvelia.nfresponder.apis.utils.jobschedwrapper

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkerParameters
import app.net.ApiClient
import app.secure.storage.PreferenceStore
import app.time2.TimeUtil
import com.calvelia.nfresponder.apis.model.systemstate.IncommunicadoManager
import androidx.work.Constraints
import androidx.work.Operation
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class UpsertUserWorker(
    private val appContext: Context,
    private val workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    /**
     * The token and its timestamp are written or removed together, so a stored timestamp always
     * belongs to the stored token.
     */
    private fun saveOrClearToken(token: String) {
        if (IncommunicadoManager.isIncommunicado(appContext)) {
            PreferenceStore.putString(appContext, "FCM_TOKEN_KEY", token)
            PreferenceStore.putLong(appContext, "FCM_TIMESTAMP_KEY", System.currentTimeMillis())
        } else {
            PreferenceStore.removeKey(appContext, "FCM_TOKEN_KEY")
            PreferenceStore.removeKey(appContext, "FCM_TIMESTAMP_KEY")
        }
    }

    override suspend fun doWork(): Result {
        // A missing Uri ends the work as success without any call or preference change, while a
        // missing Token ends it as failure.
        val uri = workerParams.inputData.getString("Uri") ?: return Result.success()
        val token: String = workerParams.inputData.getString("Token") ?: return Result.failure()
        val placed = workerParams.inputData.getLong("Placed", TimeUtil.systemNowMillis())
        val payload = workerParams.inputData.getString("PostPayload")
        // Without Method, a null or blank payload means GET and anything else POST; enqueueUpsert
        // always sets POST.
        val method = workerParams.inputData.getString("Method") ?: if (payload.isNullOrBlank()) "GET" else "POST"
        val resp = ApiClient().execute(uri, method, payload, null, null)

        return if (resp.isSuccessful()) {
            saveOrClearToken(token)
            Result.success()
        } else {
            // A failure within 120 000 ms of placement returns retry, so the backoff criteria
            // apply; after that window the work fails.
            if (TimeUtil.elapsedSince(placed) > 2 * 60 * 1000L) Result.failure() else Result.retry()
        }
    }

    companion object {
        fun enqueueUpsert(context: Context, uri: String, payload: String, tag: String, token: String ): Operation {
            val inputData =
                Data.Builder()
                    .putString("Uri", uri)
                    .putString("Method", "POST")
                    .putString("Token", token)
                    .putLong("Placed", TimeUtil.systemNowMillis())
                    .let { if (payload.isNotBlank()) it.putString("PostPayload", payload) else it }
                    .build()

            // WorkManager raises the 1000 ms backoff to its 10-second minimum, so retries wait
            // about 10, 20, 30 and 40 seconds, allowing roughly five runs before the two-minute
            // window closes.
            val req = OneTimeWorkRequestBuilder<UpsertUserWorker>()
                .setInputData(inputData)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInitialDelay(0, TimeUnit.MILLISECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1000, TimeUnit.MILLISECONDS)
                .build()

            // APPEND_OR_REPLACE runs this request after pending work with the same tag, or starts
            // a new chain if that work failed or was cancelled, so one failed upsert does not
            // block later ones.
            return WorkManager.getInstance(context).enqueueUniqueWork(tag,
                ExistingWorkPolicy.APPEND_OR_REPLACE, req)
        }
    }

}
