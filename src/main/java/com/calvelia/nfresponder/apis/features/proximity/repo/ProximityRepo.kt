/*
 * Queues a user e-mail as a background job and sends it to the server API once the device has a
 * network connection. enqueueEmail stores the request's string form under the "body" key in
 * WorkManager input data, and SendEmailMsgWorker later reads that key and posts it with the auth
 * header, organisation id and user id. The Retrofit API lives in the companion object and is
 * shared by every worker run.
 */
package com.calvelia.nfresponder.apis.features.proximity.repo

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import app.email.EmailRequest
import app.email.api.UserEmailApi
import app.net.ApiClient
import app.net.ServerUrlBuilder
import app.work.SuspendableWorker
import com.google.gson.GsonBuilder
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import androidx.work.Constraints
import androidx.work.WorkManager
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.Retrofit

/**
 * The repo sending user e-mail messages through the server API.
 */
class ProximityRepo(private val context: Context) : SuspendableWorker {

    override suspend fun runCycle() {
    }

    override suspend fun shutdown() {
    }

    companion object {
        /**
         * Built once, on first use by a worker; the base URL gets a trailing "/" because Retrofit
         * requires one, and lenient Gson accepts loosely formed JSON.
         */
        private val userEmailApi by lazy {
            Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
                .baseUrl(ServerUrlBuilder().buildEncodedPath().toString() + "/")
                .build()
                .create(UserEmailApi::class.java)
        }
    }

    internal fun enqueueEmail(emailMsg: EmailRequest) {
        // Only emailMsg.toString() is passed on, so the worker receives that string, not the
        // EmailRequest object.
        val data = Data.Builder()
            .putString("body", emailMsg.toString())
            .build()

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = OneTimeWorkRequest.Builder(SendEmailMsgWorker::class.java)
            .setInputData(data)
            .setConstraints(constraints)
            .build()
        WorkManager.getInstance(context).enqueue(request)
    }

    class SendEmailMsgWorker(private val appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams)
    {
        override suspend fun doWork(): androidx.work.ListenableWorker.Result {
            // Null when the input has no "body" key, in which case the fallback text below is sent
            // instead.
            val messageRaw = inputData.getString("body")
            try {
                val message = messageRaw ?: "No message body"
                val api        = userEmailApi
                val authHeader = (ApiClient.defaults.authHeader())
                val orgId      = ConfigurationStore.instance.orgId
                val userId     = (ConfigurationStore.instance.userDetails.userId)
                val response = api.sendUserEmail( authHeader, orgId, userId, message)
            } catch (e: Exception) {
                return Result.failure()
            }
            // Success only means the call returned without throwing.
            return Result.success()
        }
    }
}
