/*
 * Wraps the incident REST API behind one lazily built Retrofit client shared by every instance,
 * with small in-memory caches for incident kinds, points of interest and dynamic form fields.
 * Online calls go straight to the API with the stored auth header and organization id. Offline
 * reports are serialized to JSON and handed to WorkManager as unique work named by the job id. The
 * nested worker later parses that JSON and resends it once a network is connected. It counts
 * attempts in PrefsStore under the job id key that enqueueOfflineReport seeds, then posts a
 * success or failure notification.
 */
package com.calvelia.nfresponder.apis.features.reporter.repo

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import incident.api.IncidentApi
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.features.dynamic.model.FormKeys
import com.calvelia.nfresponder.apis.features.reporter.model.AddressResult
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import app.date.DateUtils
import app.incident.CallCenterData
import app.incident.IncidentReportRequest
import app.incident.IncidentReportResponse
import app.incident.LegacyOrganizationsConfig
import app.incident.MissionKind
import app.net.ApiClient
import app.net.ServerUrlBuilder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.core.component.KoinComponent
import places.PlaceAddressUtils
import reporter.OfflineNotifier
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import app.secure.storage.PrefsStore
import util2.StringResolver
import app.work.SuspendableWorker
import java.io.IOException
import java.util.concurrent.TimeUnit

class ReporterRepo(private val context: Context) : SuspendableWorker, KoinComponent {

    companion object {
        // Log messages are discarded.
        private val loggingInterceptor = HttpLoggingInterceptor {
        }.apply {
            setLevel(HttpLoggingInterceptor.Level.BASIC)
        }
        /**
         * The same plain Gson serializes the request in enqueueOfflineReport and parses it back in
         * the worker, so both sides agree on the JSON shape.
         */
        private val gsonLazy: Lazy<Gson> = lazy {
            Gson()
        }
        private val gson: Gson
            get() = gsonLazy.value

        /**
         * Built on first use and shared by all instances and the worker. The base URL is read from
         * ServerUrlBuilder only at that moment, so later changes to it are not picked up.
         * Responses are parsed leniently.
         */
        private val apiLazy: Lazy<IncidentApi> = lazy {
            Retrofit
                .Builder()
                .client(OkHttpClient.Builder().addInterceptor(loggingInterceptor).build())
                .addConverterFactory(
                    GsonConverterFactory.create(
                        GsonBuilder()
                            .setLenient()
                            .create()
                    )
                )
                .baseUrl("${ServerUrlBuilder().buildEncodedPath()}/")
                .build()
                .create(IncidentApi::class.java)
        }
        private val api: IncidentApi
            get() = apiLazy.value
    }

    /**
     * Filled by getPois and returned directly, so callers hold the same mutable list.
     */
    val poiCache : MutableList<AddressResult> = mutableListOf()
    /**
     * An empty server answer leaves this empty, so the next getIncidentTypes call asks the server
     * again.
     */
    private val incidentTypes : MutableList<MissionKind> = mutableListOf()
    private val formFieldCache = mutableMapOf<FormKeys, List<FieldRecord>>()
    private val formCacheLimit = 5

    fun clearFormFieldCache() {
        formFieldCache.clear()
    }

    /**
     * Reads only the cache, never the network. Returns null when getFormFields has not loaded
     * these keys since the last clear.
     */
    fun getCachedFormFields(formKeys: FormKeys): List<FieldRecord>? {
        return formFieldCache[formKeys]
    }

    suspend fun fetchAddressInfo(lat: Double? = null, lng: Double? = null): CallCenterData {
        // The API takes longitude before latitude, and both may be null.
        return api.getEmergencyPhone(ApiClient.defaults.authHeader(), ConfigurationStore.instance.orgId, ConfigurationStore.instance.userId, lng, lat)
    }

    @Deprecated("")
    suspend fun getPoiTypes(): List<LegacyOrganizationsConfig> {
        return api.getOrganizationsConfigurations(ApiClient.defaults.authHeader(), ConfigurationStore.instance.orgId)
    }

    suspend fun getIncidentTypes(): List<MissionKind> {
        if (incidentTypes.isNotEmpty()) return incidentTypes
        return api.getIncidentKinds(ApiClient.defaults.authHeader(), ConfigurationStore.instance.orgId, ConfigurationStore.instance.userId).also { newIncidentTypes ->
            incidentTypes.addAll(newIncidentTypes)
        }
    }

    suspend fun getPois(): List<AddressResult> {
        if(poiCache.isNotEmpty()) return poiCache
        // Each fetched record is tagged as a POI before caching, so cached entries are
        // distinguishable from other address results.
        api.queryPois(ApiClient.defaults.authHeader(), ConfigurationStore.instance.orgId, 2000).also { fetchedPois ->
            poiCache.clear().also {
                fetchedPois.forEach { it.source = AddressResult.Source.Poi; it.type = AddressResult.Type.POI }
                poiCache.addAll(fetchedPois)
            }
        }
        return poiCache
    }

    suspend fun getPoi(poiId: Long): AddressResult? {
        return api.queryPoiDynamicFields(ApiClient.defaults.authHeader(), ConfigurationStore.instance.orgId, poiId)
            .results.let {
            // Only the first result is used, and an empty list yields null.
            if (it.isEmpty()) return null
            it[0].apply { type = AddressResult.Type.POI; source = AddressResult.Source.Poi }
        }
    }

    suspend fun submitIncidentReport(incidentReportRequest: IncidentReportRequest): IncidentReportResponse {
        return api.upsertIncident(ApiClient.defaults.authHeader(), ConfigurationStore.instance.orgId, incidentReportRequest)
    }

    fun enqueueOfflineReport(
        jobId: Int,
        incidentTime: Long,
        incidentTypeText: String,
        incidentReportRequest: IncidentReportRequest
    ) {
        // Marks the request as offline and stamps its creation time from incidentTime before
        // serialization, so the queued JSON carries both. The caller's request object is changed
        // as well.
        incidentReportRequest.incidentDetailsSection.incidentDetailsData.apply {
            setIsOffline(true)
            setCreatedTimestamp(DateUtils.formatIsoDate(incidentTime))
        }

        val model = gson.toJson(incidentReportRequest)

        // The worker reads these keys back. The incidentType value is used only for notification
        // text.
        val inputData = Data.Builder()
            .putString("incidentRequestData", model)
            .putInt("jobId", jobId)
            .putLong("incidentTime", incidentTime)
            .putString("incidentType", incidentTypeText)
            .build()
        val constraints =
            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val submitWork = OneTimeWorkRequestBuilder<SendIncidentReportRequestWorker>()
            .setInputData(inputData)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 2, TimeUnit.SECONDS)
            .build()
        // Seeds the attempt counter at 0, so the worker's first run counts as attempt 1.
        PrefsStore(context).put(jobId.toString(), 0)
        // The job id is also the name the abort receiver cancels. With APPEND_OR_REPLACE, a new
        // request for a pending id is chained after it, or replaces it if that work already failed
        // or was cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork(jobId.toString(), ExistingWorkPolicy.APPEND_OR_REPLACE, submitWork)
    }

    override suspend fun shutdown() {

    }

    override suspend fun runCycle() {

    }

    suspend fun getFormFields(formKeys: FormKeys): List<FieldRecord> {
        formFieldCache[formKeys]?.let { return it }
        val fields = api.getDynamicFields(ApiClient.defaults.authHeader(), ConfigurationStore.instance.orgId, formKeys.templateId, formKeys.objectId, formKeys.objectType)
        // Each record is changed in place and the same objects are returned, so the returned list
        // and the cached list share them. A null field value becomes an empty string.
        val preparedFields = fields.map {
                it.templateId = it.templateId
                it.isMandatoryPresented = true
                it.fieldValue.id = it.id
                if (it.fieldValue.value == null) it.fieldValue.value = ""
                it
            }
        // The cache clears only when it holds more than formCacheLimit entries. Inserts one to six
        // fill it; the seventh sees size 6, clears it and leaves only the new entry.
        if (formFieldCache.size > formCacheLimit) formFieldCache.clear()
        formFieldCache[formKeys] = preparedFields
        return fields
    }

    suspend fun getClosestPOI(longitude: Double, latitude: Double) : AddressResult? {
        // A null value means no closest POI and yields null. Longitude is passed before latitude.
        return api.getClosestPois(ApiClient.defaults.authHeader(), ConfigurationStore.instance.orgId, longitude, latitude).value?.apply {
            type = AddressResult.Type.POI; source = AddressResult.Source.Poi
        }
    }

    /**
     * Runs the queued upload under the network constraint. It reads its inputs from the Data built
     * in enqueueOfflineReport and uses the companion's shared api and gson.
     */
    class SendIncidentReportRequestWorker(private val context: Context, private val workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

        /**
         * Despite its name, this holds the per-job attempt counters keyed by the job id string.
         */
        private val notifier = PrefsStore(context)

        override suspend fun doWork(): Result {
            // Work without a valid job id reports success, so it is neither retried nor notified.
            val jobId = workerParams.inputData.getInt("jobId", -1).takeIf { it > -1 } ?: return Result.success()
            val incidentTime = workerParams.inputData.getLong("incidentTime", System.currentTimeMillis())
            val incidentType = workerParams.inputData.getString("incidentType") ?: StringResolver.resolve(context, R.string.yourIncident, )
            // Attempt counter per job; the report is given up after five attempts.
            val failureCount = notifier.getInt(jobId.toString(), 5) + 1
            // The count is stored before the call, so an attempt is counted even if the process
            // dies during it. Starting from the seed of 0, runs 1 to 4 that throw IOException
            // return retry, and run 5 reaches 5 and gives up.
            notifier.put(jobId.toString(), failureCount)
            try {
                // Only IOException is caught here. Other exceptions, including JSON parse errors,
                // propagate out of doWork.
                val model = gson.fromJson(this.inputData.getString("incidentRequestData"), IncidentReportRequest::class.java)
                api.upsertIncident(ApiClient.defaults.authHeader(), ConfigurationStore.instance.orgId, model)
            } catch (ioException: IOException) {
                return if (failureCount >= 5) {
                    // The final failure notification reuses the job id, so the abort receiver's
                    // cancel targets the same notification.
                    OfflineNotifier(context).showDefaultNotification(
                        jobId = jobId,
                        icon = R.drawable.ic_general_error,
                        title = StringResolver.resolve(context, R.string.offlineFailedTitle, incidentType, PlaceAddressUtils.formatTimestamp(incidentTime)),
                        content = StringResolver.resolve(context, R.string.offlineFailedBody, incidentType, PlaceAddressUtils.formatTimestamp(incidentTime))
                    )
                    Result.failure()
                } else {
                    Result.retry()
                }
            }
            // Reached only after the upload returns. Removing the key leaves no stale count for a
            // later job with this id.
            notifier.remove(jobId.toString())
            OfflineNotifier(context).showAlertNotification(
                jobId = jobId,
                icon = R.drawable.ic_back_to_online,
                title = StringResolver.resolve(context, R.string.offlineSuccessTitle, incidentType, PlaceAddressUtils.formatTimestamp(incidentTime)),
                content = StringResolver.resolve(context, R.string.offlineSuccessBody, incidentType, PlaceAddressUtils.formatTimestamp(incidentTime))
            )
            return Result.success()
        }
    }
}
