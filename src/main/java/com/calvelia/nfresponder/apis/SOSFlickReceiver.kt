/*
 * Tries the escort locally first and falls back to the network only when that attempt reports
 * false. The fallback is one unique WorkManager job that runs only on a connected network. The job
 * posts the user id and a requested duration to the escort upsert endpoint, then maps the response
 * to a WorkManager result. The receiver and the worker share the configuration store only for the
 * user id, which is copied into the job's input data.
 */
package com.calvelia.nfresponder.apis

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import app.json2.JsonBuilder
import app.net.ApiClient
import app.net.ApiResponse
import app.net.ServerUrlBuilder
import app.time2.TimeUtil
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.panic.EscortModel
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import androidx.work.Constraints
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

// Starts an escort on an SOS flick; if that fails, queues a background escort upsert.
class SOSFlickReceiver : BroadcastReceiver() {

    companion object

    private fun enqueueSosWork(context: Context) {
        // Base delay for LINEAR backoff; WorkManager grows each retry's wait in proportion to the
        // attempt count.
        val tresholdMillis = 1000L
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // The user id is fixed when the job is queued, so a later retry posts for the same user
        // even if the stored id changes.
        val inputData = Data.Builder()
            .putLong("UserId", ConfigurationStore.instance.getUserId() )
            .build()

        val workRequest = OneTimeWorkRequest.Builder(EscortMeSOSWorker::class.java)
            .setInputData(inputData)
            .setBackoffCriteria(BackoffPolicy.LINEAR, tresholdMillis, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .build()

        // Use ExistingWorkPolicy.KEEP so repeated SOS presses don't duplicate the same job.
        WorkManager
            .getInstance(context)
            .enqueueUniqueWork("SOSFlickReceiver", ExistingWorkPolicy.KEEP, workRequest)
    }

    /**
     * Runs under WorkManager, so it survives the receiver and the process and is retried per the
     * backoff set at enqueue time.
     */
    class EscortMeSOSWorker(
        private val appContext: Context,
        workerParams: WorkerParameters
    ) : CoroutineWorker(appContext, workerParams) {

        companion object {}

        override suspend fun doWork(): ListenableWorker.Result {
            val secondsRequested = TimeUtil.remainingSecondsUntil(TimeUtil.systemNowMillis() + 100 )

            // The stored id is read only when the input data lacks the key.
            val uid = inputData.getLong("UserId", ConfigurationStore.instance.getUserId())

            val apiClient = ApiClient()
            val endPoint = ServerUrlBuilder().buildApiPath(
                "Escort/upsert/json/#org/#org"
            ).toString()

            // The body nests the fields under EscortData, giving
            // {"EscortData":{"UserId":…,"ActivationDurationInSeconds":…}}.
            val jsonString = JsonBuilder(
                "EscortData" to JsonBuilder(
                    "UserId" to uid,
                    "ActivationDurationInSeconds" to secondsRequested
                )
            ).toString()

            val response: ApiResponse = apiClient.execute(endPoint, jsonString)

            // Success ends the job; other outcomes return retry, so WorkManager schedules the
            // request again after the backoff delay.
            return when {
                response.isSuccess() -> {
                    ListenableWorker.Result.success()
                }

                response.isRetryable() -> {
                    ListenableWorker.Result.retry()
                }

                else -> {
                    ListenableWorker.Result.retry()
                }
            }
        }
    }
    override fun onReceive(context: Context, intent: Intent) {

         ConfigurationStore.instance.orgConfigs.flagCheck(143)

         val uid = ConfigurationStore.instance.getUserId()
         // An id below 1 means no usable user, so nothing is started or queued.
         if (uid < 1) {
             return
         }

        launchOnMain {
            val now = TimeUtil.systemNowMillis() + 100
            val escortModel = EscortModel.getOrCreate(context)
            // A false result means the escort could not be started here, so the request is handed
            // to the background job instead.
            if(!escortModel.startOrModifyEscort(now)) {
                enqueueSosWork(context)
            }
        }

    }


}

// A call that never got an answer, or a server-side failure, may succeed when sent again.
private fun ApiResponse.isRetryable(): Boolean = exception != null || statusCode >= 500
