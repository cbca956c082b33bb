/*
 * Sends trigger-activation requests through WorkManager: enqueueActivation writes the request as
 * JSON into the work input, and once a network connection exists the worker reads it back and
 * posts it with an auth token and organization id. The Gson instance and the Retrofit API are each
 * built lazily on first use in the companion and shared by the repository and the worker.
 */
package com.calvelia.nfresponder.apis.features.triggers.repo

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.net.ApiClient
import app.net.ServerUrlBuilder
import app.triggers.ActivateTriggersApi
import trigger.ActivateTriggersRequest
import app.work.SuspendableWorker
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.utils.resource.Resource
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ActivateTriggersRepo(context: Context) : SuspendableWorker {
    companion object {
        /**
         * Gson
         */
        private val gsonLazy = lazy { createGson() }
        private val gson : Gson get() = gsonLazy.value
        private fun createGson(): Gson {
            return Gson()
        }

        /**
         * API Provide
         */
        private val apiLazy = lazy { createApi() }
        private val api : ActivateTriggersApi get() = apiLazy.value
        /**
         * A trailing slash is appended because Retrofit rejects a base URL that does not end in
         * "/".
         */
        private fun createApi(): ActivateTriggersApi {
            return Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
                .baseUrl(ServerUrlBuilder().buildPathString() + "/")
                .build()
                .create(ActivateTriggersApi::class.java)
        }
    }
    override suspend fun runCycle() {}
    override suspend fun shutdown() {}

    // ---------- Worker ----------
    class ActivateTriggersWorker(context: Context, workerParams: WorkerParameters)
        : CoroutineWorker(context, workerParams)
    {
        override suspend fun doWork(): Result {
            // The key must match the one written in enqueueActivation, or no JSON is found here.
            val json = inputData.getString("ActivateTriggers")

            val request = gson.fromJson(json, ActivateTriggersRequest::class.java)

            api.activateTriggers(
                ApiClient.getAuthToken(),
                com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore.instance.orgId,
                request!!
            )

            // The call's return value is not checked; only an exception thrown inside doWork keeps
            // the work from reporting success.
            return Result.success()
        }
    }

    internal fun enqueueActivation(
        context: Context,
        request: ActivateTriggersRequest
    ): LiveData<Resource<Boolean>> {

        val data = Data.Builder()
            .putString("ActivateTriggers", gson.toJson(request))
            .build()

        // The work stays queued until the device has a network connection.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val work = OneTimeWorkRequest.Builder(ActivateTriggersWorker::class.java)
            .setInputData(data)
            .setConstraints(constraints)
            .build()

        val handle = WorkManager.getInstance(context).beginWith(work)

        // The LiveData follows the enqueue operation itself, not the worker: SUCCESS means
        // WorkManager accepted the request, before any network call has been made.
        return handle.enqueue().state.map { state -> toResource(state!!) }
    }

    private fun toResource(state: Operation.State): Resource<Boolean> {
        // FAILURE uses the state's string as the error message, and both loading and error carry
        // false as their data.
        return when (state) {
            is Operation.State.IN_PROGRESS -> Resource.loading(false)
            is Operation.State.SUCCESS -> Resource.success(true)
            is Operation.State.FAILURE -> Resource.error(state.toString(), false)
            else -> Resource.loading(false)
        }
    }

}
