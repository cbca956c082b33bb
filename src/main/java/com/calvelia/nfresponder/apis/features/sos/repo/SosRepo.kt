/*
 * Schedules and runs background queries that ask the incident server whether an SOS raised for a
 * device is registered, and reports the outcome as broadcasts limited to this app's package.
 * enqueueQuery stores an attempt counter in PrefsStore under the job id and queues a unique
 * QuerySosWorker under that same id, so the counter key and the work name must stay in step. Each
 * worker run increments the counter, builds a fresh Retrofit client, calls querySos and maps the
 * returned Status onto success, retry or failure. Most outcomes that end the query clear the
 * counter and send a success or failure broadcast.
 */
package com.calvelia.nfresponder.apis.features.sos.repo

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

import app.di.BaseUrlInterceptor
import app.di.OkHttpClientBuilder
import app.incident.api.IncidentApi
import app.net.ApiClient
import app.net.ServerUrlBuilder
import app.secure.storage.PrefsStore
import app.work.SuspendableWorker

import com.google.gson.GsonBuilder
import com.calvelia.nfresponder.apis.features.sos.model.Status
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.panic.PanicModel

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import retrofit2.converter.gson.GsonConverterFactory

import androidx.work.Constraints
import androidx.work.WorkManager


import retrofit2.Retrofit

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class SosRepo(private val context: Context) : SuspendableWorker {

    /**
     * Cancels every unfinished WorkManager request of the app, not only SOS queries, so any other
     * scheduled work stops too.
     */
    fun cancelAll(){
        WorkManager.getInstance(context).cancelAllWork()
    }

    fun enqueueQuery(jobId: Int, originId: String) {
        // Each run, retries included, waits until a network connection is available.
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val data = Data.Builder().putInt("jobId", jobId).putString("originId", originId).build()

        // LINEAR backoff adds one step of delay per retry, and WorkManager raises a step below its
        // ten-second minimum up to that minimum.
        val work = OneTimeWorkRequest.Builder(QuerySosWorker::class.java)
            .setInputData(data)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 1L, TimeUnit.SECONDS)
            .build()

        // Reset the attempt counter for this job
        PrefsStore(context)
            .put(jobId.toString(), 0)

        // REPLACE under the job id cancels any pending query for the same job, and the counter was
        // reset just before, so the new run starts at attempt 1.
        WorkManager.getInstance(context).enqueueUniqueWork(
            jobId.toString(),
            ExistingWorkPolicy.REPLACE,
            work
        )
    }

    /**
     * Both SuspendableWorker hooks do nothing, so queries run only through WorkManager.
     */
    override suspend fun runCycle() = Unit
    override suspend fun shutdown() = Unit

    companion object{
        private fun buildBaseUrl() = ServerUrlBuilder().baseUrl

        private fun buildApi(): IncidentApi {
            val pathUrl = ServerUrlBuilder()
                .buildPathString() + "/"
            // toHttpUrlOrNull returns null for a string that is not a valid HTTP URL, which leaves
            // an empty host.
            val originalHost = pathUrl.toHttpUrlOrNull()?.host ?: ""


            // The newUrl lambda builds a new ServerUrlBuilder each time it is invoked instead of
            // fixing the base URL here, and lenient Gson accepts loosely formed JSON.
            return Retrofit.Builder()
                .addConverterFactory(
                    GsonConverterFactory
                        .create(
                            GsonBuilder().setLenient().create()
                        )
                )
                .baseUrl(pathUrl)
                .client(
                    OkHttpClientBuilder
                        .newBuilder()
                        .addInterceptor(
                            BaseUrlInterceptor(
                                originalHost = originalHost,
                                newUrl = { buildBaseUrl() }
                            )
                        )
                        .build()
                )
                .build()
                .create(IncidentApi::class.java)
        }
    }

    /**
     * Makes one query attempt per run, and WorkManager repeats doWork while it returns retry; the
     * attempt count is kept in PrefsStore because each run gets a new worker instance.
     */
    class QuerySosWorker(
        private val context: Context,
        private val workerParams: WorkerParameters
    ) : CoroutineWorker(context, workerParams) {
        /**
         * Reads and writes the same job-id keys that enqueueQuery resets.
         */
        private val retryCounter = PrefsStore(context)

        private fun sendResultBroadcast(
            isSuccess: Boolean,
            action: String,
            sosIdResult: Long? = null
        ) {
            val intent = Intent(action)
            // setPackage limits delivery to receivers in this app, and the id extra is added only
            // on success.
            intent.setPackage(context.packageName)
            if (isSuccess) intent.putExtra("sos_id_result", sosIdResult)
            context.sendBroadcast(intent)
        }

        override suspend fun doWork(): ListenableWorker.Result {
            // Without a valid job id there is no counter key, so the run fails at once with a
            // failure broadcast.
            val jobId = workerParams.inputData.getInt("jobId", -1)
            if (jobId < 0) {
                sendResultBroadcast(false, "failure_query_sos_result")
                return ListenableWorker.Result.failure()
            }

            // A missing origin id is sent as an empty deviceId.
            val originId = workerParams.inputData.getString("originId") ?: ""
            // Count this attempt; after the fifth one the query gives up
            val tries = retryCounter.getInt(jobId.toString(), 5) + 1
            // The count is saved before the network call, so the attempt still counts if the run
            // ends early; for example, enqueueQuery stores 0, so runs count 1 to 5, while a
            // missing value makes the default give 6.
            retryCounter.put(jobId.toString(), tries)

            try {
                val response = buildApi()
                    .querySos(
                        accessToken = ApiClient.authHeader(),
                        orgId = ConfigurationStore.instance.orgId,
                        deviceId = originId
                    )
                response.code()
                val sosIncident = response.body()
                val panic = PanicModel.getOrCreate(context)

                // Nothing left to query once the panic is over
                if (panic != null && !panic.isInSos()){
                    // This check comes after the request, so an ended panic succeeds without a
                    // broadcast and leaves the counter stored, while a null panic goes on to the
                    // status check.
                    return ListenableWorker.Result.success()
                }

                if (response.isSuccessful){
                    return when (sosIncident?.status){
                        Status.Success -> {
                            retryCounter.remove(jobId.toString())
                            sendResultBroadcast(true, "success_query_sos_result", sosIncident?.sosIncidentID)
                            ListenableWorker.Result.success()
                        }
                        Status.Closed -> {
                            retryCounter.remove(jobId.toString())
                            sendResultBroadcast(false, "failure_query_sos_result")
                            ListenableWorker.Result.failure()
                        }
                        Status.NotFound -> {
                            // NotFound is retried until the fifth attempt: tries 1 to 4 return
                            // retry, and try 5 clears the counter and reports failure.
                            return if (tries >= 5) {
                                retryCounter.remove(jobId.toString())
                                sendResultBroadcast(false, "failure_query_sos_result")
                                ListenableWorker.Result.failure()
                            } else ListenableWorker.Result.retry()

                        }
                        Status.MissingOriginId -> {
                            retryCounter.remove(jobId.toString())
                            sendResultBroadcast(false, "failure_query_sos_result")
                            ListenableWorker.Result.failure()
                        }
                        // A missing body or status fails without a broadcast and leaves the
                        // counter in place.
                        null -> ListenableWorker.Result.failure()
                    }
                } else {
                    // A non-2xx response ends the query at once, whatever the attempt count.
                    retryCounter.remove(jobId.toString())
                    ListenableWorker.Result.failure()
                    sendResultBroadcast(false, "failure_query_sos_result")
                    return ListenableWorker.Result.failure()
                }
            } catch (e: IOException) {
                // I/O errors such as a lost connection follow the same five-attempt limit as
                // NotFound.
                return if (tries >= 5) {
                    retryCounter.remove(jobId.toString())
                    sendResultBroadcast(false, "failure_query_sos_result")
                    ListenableWorker.Result.failure()
                } else ListenableWorker.Result.retry()
            } catch (e: Exception) {
                // Cancellation is rethrown so that stopping the worker is not turned into a
                // failure, while any other error fails without a broadcast.
                if (e is CancellationException) throw e
                retryCounter.remove(jobId.toString())
                return ListenableWorker.Result.failure()
            }
        }
    }
}
