/*
 * Sends user status updates to the server and keeps the locally stored status list in step.
 * getUserUpdates fetches the list through a lazily built Retrofit client and hands the first
 * returned group to ConfigurationStore. enqueueUserUpdate serializes an update to JSON as
 * WorkManager input and chains a send worker, which needs a network connection, with a worker that
 * clears field records. The send worker decodes the update, adds location and field record values,
 * posts the report, then swaps the matching entry in the stored list.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.calvelia.nfresponder.apis.features.updates.repo

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkerParameters

import app.net.ApiClient
import app.net.ServerUrlBuilder

import app.location3.LocationRequest2
import app.time2.TimeUtil
import app.common2.FieldRecordUtils
import app.records.FieldRecordSource

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.calvelia.nfresponder.apis.features.updates.model.UserUpdates
import com.calvelia.nfresponder.apis.features.updates.model.UserUpdates.UserUpdate
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.utils.resource.Resource

import androidx.work.Constraints
import androidx.work.Operation
import androidx.work.WorkManager

import app.user.api.UserApi
import userupdates.model.UserUpdateReport
import retrofit2.Retrofit

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.mp.KoinPlatformTools
import retrofit2.converter.gson.GsonConverterFactory

class UserUpdateRepoRemote(private val context: Context) {

    /**
     * SUCCESS maps to success(true), FAILURE to error with the state's text, and IN_PROGRESS or
     * any other state to loading(false).
     */
    private fun toResource(state: Operation.State): Resource<Boolean> {
        return when (state) {
            is Operation.State.IN_PROGRESS -> Resource.loading(false)
            is Operation.State.SUCCESS -> Resource.success(true)
            is Operation.State.FAILURE -> Resource.error(state.toString(), false)
            else -> Resource.loading(false)
        }
    }

    companion object {
        /**
         * One Gson instance both writes the update in enqueueUserUpdate and reads it back in the
         * send worker, so both sides use the same JSON format.
         */
        private val gson by lazy { Gson() }
        /**
         * This is built once, on first use. A "/" is appended because Retrofit requires the base
         * URL to end with a slash.
         */
        private val api by lazy {
            Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
                .baseUrl(ServerUrlBuilder().buildPathString() + "/")
                .build()
                .create(UserApi::class.java)
        }
    }

    suspend fun getUserUpdates(): List<UserUpdate> {
        // Only the first group in the response is kept. If there is none, null is passed to the
        // store and an empty list is returned.
        val items = api.getUserUpdates(
            ApiClient.defaults.getAuthHeader(),
            ConfigurationStore.instance.getOrgId(),
            ConfigurationStore.instance.getUserId()
        ).items?.firstOrNull()
        ConfigurationStore.instance.setDynamicStatusesData(context, items, true)
        return items?.items ?: emptyList()
    }

    fun enqueueUserUpdate(record: UserUpdate): LiveData<Resource<Boolean>> {
        val wm = WorkManager.getInstance(context)
        // The whole update travels to the worker as a JSON string under the StatusRecord key.
        val inData = Data.Builder().putString(StatusRecord, gson.toJson(record)).build()
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequestBuilder<SendUserUpdateWorker>()
            .setInputData(inData)
            .setConstraints(constraints)
            .build()
        // The cleanup step has no network constraint. Chained with then(), it runs only after the
        // send request succeeds.
        val cleanupRequest = OneTimeWorkRequestBuilder<CleanupDatabaseWorker>()
            .setInputData(inData)
            .build()
        // The state followed here is that of the enqueue operation, not of the workers, so SUCCESS
        // means the chain was queued.
        val stateDetails = wm.beginWith(request).then(cleanupRequest).enqueue()
        val stateLive = stateDetails.getState()
        return stateLive.map {
            toResource(it)
        }
    }

    /**
     * Clears every stored field record once the update has been sent. FieldRecordSource is
     * resolved from the Koin scope when one exists, otherwise from the root scope.
     */
    class CleanupDatabaseWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams), KoinComponent {
        private val repo: FieldRecordSource by lazy(KoinPlatformTools.defaultLazyMode()) {
            val component: KoinComponent = this
            (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
                .get<FieldRecordSource>(FieldRecordSource::class, null, null)
        }

        override suspend fun doWork(): Result {
            repo.clearRecords()
            return Result.success()
        }
    }

    class SendUserUpdateWorker(private val context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams), KoinComponent {

        override suspend fun doWork(): Result {
            val serializedUserUpdate = inputData.getString(StatusRecord)
            val userUpdate = gson.fromJson(serializedUserUpdate, UserUpdate::class.java)
            // The report starts with the user id and the update id. Text is added only when it is
            // non-empty.
            val body = UserUpdateReport(ConfigurationStore.instance.getUserId(), userUpdate.id)
            val userText = userUpdate.userText
            if (userText != null && userText.length > 0) body.userText = userText
            // Location is optional. If no fix arrives within LOCATION_TIMEOUT, the report is sent
            // without coordinates.
            val location =
                LocationRequest2.create(context)
                    .getCurrentLocation(LOCATION_TIMEOUT)
            if (location != null) {
                body.lat = location.latitude
                body.lng = location.longitude
                // The age is clamped at zero, so a fix timestamped ahead of the clock reports 0
                // instead of a negative number.
                body.locationAge = TimeUtil.elapsedSecondsSince(
                        location.time
                    ).coerceAtLeast(0L)
                // Accuracy is truncated, so 12.7 becomes 12.
                body.accuracy = location.accuracy.toInt()
            }
            // Records are loaded for the update's template, and the dynamic fields section is
            // attached only when at least one exists.
            val items = repoRecord.loadRecords(userUpdate.templateId)
            if (!items.isEmpty()) {
                body.dynamicFieldsSection = UserUpdateReport.DynamicFieldsSection(FieldRecordUtils.collectRecordValues(items))
            }
            api.setUserDynamicStatus(ApiClient.defaults.getAuthHeader(), ConfigurationStore.instance.getOrgId(), body)
            // Update the local status list
            val partial = ConfigurationStore.instance.userUpdatesData
            val current = partial?.items

            // The list is rebuilt in the same order, with each entry whose id matches replaced by
            // the sent update. For example, with ids [3, 7, 9] and a sent id of 7, only the middle
            // entry changes. If nothing matches, an unchanged copy is stored.
            var newList: ArrayList<UserUpdate>? = null
            if (partial != null && current != null) {
                newList = ArrayList(current.size)
                for (v in current) {
                    newList.add(
                        if (v.id == userUpdate.id) {
                            userUpdate
                        } else {
                            v
                        }
                    )
                }
            }

            // Nothing is stored when ConfigurationStore holds no list yet.
            if (newList != null) {
                ConfigurationStore.instance.setDynamicStatusesData(
                    context,
                    UserUpdates(items = newList),
                    true
                )
            }
            return Result.success()
        }

        /**
         * This is the same Koin lookup as in the cleanup worker, resolved on first access in
         * doWork.
         */
        private val repoRecord: FieldRecordSource by lazy(KoinPlatformTools.defaultLazyMode()) {
            val component: KoinComponent = this
            (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
                .get<FieldRecordSource>(FieldRecordSource::class, null, null)
        }
    }
}

/**
 * This key is shared by the writer in enqueueUserUpdate and the reader in the send worker.
 */
private const val StatusRecord = "StatusRecord"
private const val LOCATION_TIMEOUT = 5000L
