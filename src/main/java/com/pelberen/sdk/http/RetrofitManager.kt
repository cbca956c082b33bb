/*
 * Wraps the SDK's HTTP calls to the organization's gateway, WSS and token endpoints, using clients
 * built by OkHttpClientFactory. Blocking calls run a companion helper on a throwaway single-thread
 * executor and get back an ApiResponse. Asynchronous calls enqueue the request and forward the
 * result through a small Retrofit Callback adapter to a ResponseCallback. The shared state is the
 * access token, the settings store (which supplies base URLs), the organization id and the
 * refresh-token provider, and all of it must be set before requests are made. A Timer started by
 * startSync periodically refetches the account and then notifies the registered listeners, and an
 * event-bus subscriber forwards log events to a trace endpoint.
 */
package com.pelberen.sdk.http

import app.account.events.AccountEvent
import android.content.Context
import android.os.Build
import app.core.PelbeRenManager
import app.core2.SettingsStore
import app.helpers.EventBusRegistry
import com.google.gson.JsonObject
import com.pelberen.sdk.common.logging.FailedLoginReason
import com.pelberen.sdk.models.AccessTokenResponse
import com.pelberen.sdk.models.EventBusType
import com.pelberen.sdk.models.MapJson
import com.pelberen.sdk.models.OrganizationUrlsResponse
import com.pelberen.sdk.models.RefershResponse
import com.pelberen.sdk.models.SafeWorkerStatusesResponse
import com.pelberen.sdk.models.SetMuteRequest
import com.pelberen.sdk.models.SettingsModel
import com.pelberen.sdk.models.TeamForUser
import com.pelberen.sdk.models.VersionModel
import com.pelberen.sdk.models.contacts.Contact
import com.pelberen.sdk.models.contacts.Group
import com.pelberen.sdk.models.entities.TaskEntity
import com.pelberen.sdk.models.eventCollecting.EventCollectorData
import com.pelberen.sdk.models.location.HotSpotResult
import com.pelberen.sdk.models.userProfile.Account
import com.pelberen.sdk.models.userProfile.OrganizationsTaskSettings
import com.pelberen.sdk.models.userProfile.UserType
import logging.LogEvent
import network.ApiResponse
import network.CompletionCallback
import network.OkHttpClientFactory
import network.RefreshTokenProvider
import network.ResponseCallback
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import org.greenrobot.eventbus.Subscribe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Has no constructor arguments, so the lateinit fields and the token must be assigned from
 * outside. Calls made before settingsProvider or context is set fail when the lateinit property is
 * first read.
 */
class RetrofitManager {

    /**
     * Bearer value sent as the Authorization header. While it is null, blocking calls that need
     * authorization return the 498 result without touching the network, and asynchronous calls are
     * sent with no Authorization header at all.
     */
    var accessToken: String? = null
    /**
     * Source of the current SettingsModel, which supplies every base URL (apiGatewayUrl or wssUrl)
     * and the sync interval. It is read again on each request, so URL changes apply to the next
     * call.
     */
    lateinit var settingsProvider: SettingsStore
    lateinit var pelbeRenSdk: PelbeRenManager
    /**
     * Non-null only while periodic sync is running. Setting it back to null after cancel lets
     * startSyncTimer build a fresh Timer, because a cancelled java.util.Timer cannot be reused.
     */
    private var syncTimer: Timer? = null
    /**
     * Passed to OkHttpClientFactory for authorized requests. The token-endpoint calls (login,
     * refresh, exchange) pass null instead.
     */
    private var refreshTokenListener: RefreshTokenProvider? = null
    /**
     * Set by startSync and sent with the organization-scoped gateway calls (task settings, hot
     * spots, safe worker statuses, user types). It is null until startSync has run.
     */
    private var organizationId: String? = null
    private val sdkVersion = "6.4.0"

    lateinit var context: Context

    private val logger: Logger = LoggerFactory.getLogger("RetrofitManager")

    private val contentTypeHeader = "Content-Type"
    private val apiVersionHeader = "X-API-VERSION"

    /**
     * Sent as X-API-VERSION on every request that builds its headers with getMapHeaders.
     */
    private val apiVersion = "v8"
    private val jsonContentType = "application/json"
    private val formContentType = "application/x-www-form-urlencoded"

    // Status code returned when no access token is set
    private val notAuthorizedStatus = 498

    /**
     * Upper bound for waiting on executor shutdown in runWithExecutor. It does not limit the
     * request itself.
     */
    private val executorTimeoutSeconds = 20L

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so its one use is wrapped in
     * synchronized, because traces arrive on IO coroutine threads.
     */
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")

    /**
     * A copy-on-write list lets notifyAllListeners iterate on the timer thread while other threads
     * add or remove listeners, without a ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<CompletionCallback>()

    /**
     * Shares its monitor with stop, so the timer is never created and cancelled at the same time.
     * Calling it again while already running keeps the existing timer and only replaces
     * organizationId.
     */
    @Synchronized
    fun startSync(phoneNumber: String?, organizationId: String?) {
        startSyncTimer()
        this.organizationId = organizationId
    }

    /**
     * Cancels the timer but leaves listeners and the token in place, so a later startSync resumes
     * with the same observers.
     */
    @Synchronized
    fun stop() {
        cancelSyncTimer()
    }

    /**
     * Timer.cancel lets a task that is already running finish but prevents any later runs.
     */
    private fun cancelSyncTimer() {
        syncTimer?.cancel()
        syncTimer = null
    }

    /**
     * Skips a listener that is already present, so each listener receives onComplete at most once
     * per sync tick.
     */
    fun addListener(listener: CompletionCallback) {
        if (listeners.contains(listener)) {
            return
        }
        listeners.add(listener)
    }

    fun removeListener(listener: CompletionCallback) {
        listeners.remove(listener)
    }

    /**
     * Registering makes onEvent receive LogEvent posts, which turns every logged event into a
     * trace upload.
     */
    fun registerEventBus() {
        EventBusRegistry.registerFor(this, EventBusType.GENERAL)
    }

    /**
     * Uploads one log line with user, environment, OS and app version. It runs from onEvent on an
     * IO coroutine and swallows every exception, so tracing can never break the caller.
     */
    private fun sendTraceToServer(
        trace: String,
        context: Context,
        account: Account?,
        settingsModel: SettingsModel?
    ) {
        try {
            val requestUrl = "https://aws-tracer.cloud.example/lambda/ClientTracer"
            val userId = account?.userId ?: ""
            // The environment label is derived from the organization's proxy domain. It stays
            // empty when no settings are loaded.
            var env = if (settingsModel == null) "" else settingsModel.organizationUrls.proxyDomain
            env.let {
                // A proxy domain containing the marker string collapses to that marker. Otherwise
                // the shared proxy suffix is stripped, so "demo-proxy.cloud.example" becomes
                // "demo".
                env = if (it.contains("partnerco")) "partnerco" else env.replace("-proxy.cloud.example", "")
            }

            var version = ""
            try {
                // Reads the host app's versionName. If that lookup fails, the version is sent as
                // an empty string.
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                version = pInfo.versionName.toString()
            } catch (e: Exception) {
            }

            val json = JSONObject()
            json.put("id", userId)
            // Produces a local-time stamp in the form yyyy-MM-dd HH:mm:ss.SSS.
            json.put("time", synchronized(timestampFormat) { timestampFormat.format(Date()) })
            json.put("env", env)
            json.put("client", "android ${Build.VERSION.RELEASE}")
            json.put("version", version)
            json.put("log", trace)

            // Goes through postJsonAsync, which requires authorization, so traces are only sent
            // while an access token is set. The value 3 is passed as the retry count to the client
            // factory.
            val result = postJsonAsync(requestUrl, json, retriesCount = 3)
            if (result != null && result.succeeded!!) {
                return
            }
            // Reached when the post returned no result or did not succeed. The trace is then only
            // written to the local log.
            com.pelberen.sdk.common.logging.Logger.logInfo(logger, "trace server failed for trace: $trace")
        } catch (e: Exception) {
        }
    }

    /**
     * Builds the per-request headers. Authorization and Content-Type are added only when they are
     * non-null, and the API version header is always present. For example, (null, form type, "v8")
     * yields two entries.
     */
    private fun getMapHeaders(
        authorization: String?,
        contentType: String?,
        apiVersion: String
    ): Map<String, String> {
        val map = HashMap<String, String>()
        if (authorization != null) {
            map["Authorization"] = authorization
        }
        if (contentType != null) {
            map[contentTypeHeader] = contentType
        }
        map[apiVersionHeader] = apiVersion
        return map
    }

    /**
     * Runs the callable on a new single-thread executor and blocks the calling thread until it
     * finishes, because future.get() is called without a timeout. This makes the
     * asynchronous-looking "Async" methods synchronous, so they must not be called on the main
     * thread.
     */
    private fun runWithExecutor(callable: Callable<ApiResponse<*>>, requiresAuthorization: Boolean): ApiResponse<*> {
        // A call that needs authorization but has no token fails fast with the 498 status and a
        // message. The callable never runs in that case.
        if (requiresAuthorization && accessToken == null) {
            com.pelberen.sdk.common.logging.Logger.logError(logger, "executor error: Authorization is null")
            return ApiResponse(null, null, notAuthorizedStatus, "You are not authorized to perform this action")
        }
        // Each call gets its own executor, so concurrent callers never queue behind one another.
        val executor = Executors.newSingleThreadExecutor()
        val future = executor.submit(callable)
        try {
            return future.get()
        } catch (e: Exception) {
            // An exception thrown inside the callable arrives wrapped in an ExecutionException. It
            // is converted into a response with code -1 and the exception's message, so callers
            // never see the throw.
            com.pelberen.sdk.common.logging.Logger.logDebug(logger, "executor exception: ${e.message}")
            return ApiResponse(null, null, -1, e.message)
        } finally {
            // Releases the executor's thread on every path. By the time this runs the task has
            // normally finished, so the bounded wait returns quickly.
            executor.shutdownNow()
            try {
                executor.awaitTermination(executorTimeoutSeconds, TimeUnit.SECONDS)
            } catch (ex: InterruptedException) {
            }
        }
    }

    /**
     * Copies Retrofit's success flag and HTTP code and keeps the message only on failure. For
     * example, a 200 response gives (true, body, 200, null) and a 404 gives (false, body, 404,
     * reason).
     */
    private fun <T> toApiResult(responseBody: T?, response: Response<*>): ApiResponse<T> {
        return ApiResponse(
            response.isSuccessful,
            responseBody,
            response.code(),
            if (response.isSuccessful) null else response.message()
        )
    }

    /**
     * Does nothing if a timer already exists. It needs settingsProvider set and a non-null
     * settingsModel, otherwise the !! throws.
     */
    private fun startSyncTimer() {
        if (syncTimer == null) {
            syncTimer = Timer(RetrofitManager::class.java.simpleName + "-SyncTimer")
            // The interval is in seconds in settings and is converted to milliseconds here. For
            // example, an interval of 30 gives 30000 ms.
            val initialDelay = TimeUnit.SECONDS.toMillis(settingsProvider.settingsModel!!.wssSyncInterval.toLong())
            val period = initialDelay
            // Both the first delay and the period equal the interval, so the first sync happens
            // one interval after start, not immediately. Timer.schedule uses fixed-delay timing,
            // so a slow fetch pushes later runs back.
            syncTimer?.schedule(object : TimerTask() {
                override fun run() {
                    // Blocks the timer thread until the profile request completes. The account is
                    // posted as a sticky event on success, and listeners are then notified
                    // whatever the outcome was.
                    fetchAccountAndPost(true)
                    notifyAllListeners()
                }
            }, period, initialDelay)
        }
    }

    /**
     * Runs on whichever thread calls it (the sync timer thread here), so listeners must handle
     * their own thread switching.
     */
    private fun notifyAllListeners() {
        for (listener in listeners) {
            listener.onComplete()
        }
    }

    // ACCOUNT

    fun fetchAccountAndPost(postAccountLoaded: Boolean): ApiResponse<Account> {
        // The cast is unchecked because the executor returns ApiResponse<*>. The 498 and -1 error
        // results have a null body, so they fit any type argument.
        return runWithExecutor(Callable {
            fetchAccount(
                this,
                postAccountLoaded
            )
        }, true) as ApiResponse<Account>
    }

    // TASKS

    fun getTasksForUser(userId: String): ApiResponse<List<TaskEntity>> {
        // The blocking public wrapper delegates to the companion overload of the same name. The
        // callable passes this explicitly, so Kotlin resolves to the two-argument private version.
        return runWithExecutor(Callable { getTasksForUser(this, userId) }, true) as ApiResponse<List<TaskEntity>>
    }

    fun getTask(taskId: String): ApiResponse<TaskEntity> {
        return runWithExecutor(Callable { getTask(this, taskId) }, true) as ApiResponse<TaskEntity>
    }

    /**
     * Asynchronous. The result arrives on Retrofit's callback thread through
     * OrganizationTaskSettingsCallback. If the factory returns no call, the callback is never
     * invoked.
     */
    fun getOrganizationTaskSettings(callback: ResponseCallback<OrganizationsTaskSettings>) {
        val settingsModel = settingsProvider.settingsModel
        val taskService = OkHttpClientFactory.create(
            settingsModel.organizationUrls.apiGatewayUrl,
            1,
            refreshTokenListener
        )
        // Scoped by organizationId, so startSync must have run first for the request to name an
        // organization.
        val call = taskService.getIncidentSettings(
            getMapHeaders(this.accessToken, jsonContentType, apiVersion), organizationId
        )
        call?.enqueue(OrganizationTaskSettingsCallback(callback, this))
    }

    fun getUserTypes(): ApiResponse<List<UserType>> {
        return runWithExecutor(Callable { getUserTypes(this) }, true) as ApiResponse<List<UserType>>
    }

    /**
     * Maps a Retrofit result to the caller's ResponseCallback. The other Callback classes below
     * follow the same pattern for their own types.
     */
    private class OrganizationTaskSettingsCallback(
        val callback: ResponseCallback<OrganizationsTaskSettings>,
        val manager: RetrofitManager
    ) :
        Callback<OrganizationsTaskSettings> {
        override fun onFailure(call: Call<OrganizationsTaskSettings>, t: Throwable) {
            callback.onFailure(t)
        }

        override fun onResponse(call: Call<OrganizationsTaskSettings>, response: Response<OrganizationsTaskSettings>) {
            // A successful status with an empty body is treated as a failure. Explicit failures
            // pass onFailure(null), so callers must accept a null throwable.
            if (response.isSuccessful && response.body() != null) {
                callback.onResponse(manager.toApiResult(response.body(), response))
            } else {
                callback.onFailure(null)
            }
        }
    }

    // Organization URLs

    fun getOrganizationUrls(organizationID: String): ApiResponse<OrganizationUrlsResponse> {
        // Organization URL lookup needs no token. The request is built without an Authorization
        // header and without the refresh provider.
        return runWithExecutor(Callable { getOrganizationUrlsById(this, organizationID) }, false)
                as ApiResponse<OrganizationUrlsResponse>
    }

    /**
     * Same as getOrganizationUrls but keyed by tenant id. Both use the apiGatewayUrl already
     * stored in settings.
     */
    fun getTenantUrls(tenantId: String): ApiResponse<OrganizationUrlsResponse> {
        return runWithExecutor(Callable { getOrganizationUrlsByTenant(this, tenantId) }, false)
                as ApiResponse<OrganizationUrlsResponse>
    }

    // MAP

    fun getHotSpots(callback: ResponseCallback<HotSpotResult>) {
        // Throws a NullPointerException on the caller's thread if no settings are loaded, before
        // any callback is registered.
        val settingsModel = settingsProvider.settingsModel!!
        val locationService = OkHttpClientFactory.create(
            settingsModel.organizationUrls.apiGatewayUrl,
            1,
            refreshTokenListener
        )
        val call = locationService.getHotSpots(
            getMapHeaders(this.accessToken, jsonContentType, apiVersion), organizationId
        )
        call?.enqueue(HotSpotCallback(callback, this))
    }

    /**
     * Map layouts come from the WSS base URL rather than the gateway, and the request is not
     * scoped by organizationId.
     */
    fun getMapLocations(callback: ResponseCallback<List<MapJson>>) {
        val settingsModel = settingsProvider.settingsModel!!
        val locationService = OkHttpClientFactory.create(
            settingsModel.organizationUrls.wssUrl,
            1,
            refreshTokenListener
        )
        val call = locationService.getMaps(getMapHeaders(this.accessToken, jsonContentType, apiVersion))
        call?.enqueue(MapLocationsCallback(callback, this))
    }

    /**
     * Forwards hot-spot results. A 2xx response with no body goes to onFailure(null).
     */
    private class HotSpotCallback(val callback: ResponseCallback<HotSpotResult>, val manager: RetrofitManager) :
        Callback<HotSpotResult> {
        override fun onFailure(call: Call<HotSpotResult>, t: Throwable) {
            callback.onFailure(t)
        }

        override fun onResponse(call: Call<HotSpotResult>, response: Response<HotSpotResult>) {
            if (response.isSuccessful && response.body() != null) {
                callback.onResponse(manager.toApiResult(response.body(), response))
            } else {
                callback.onFailure(null)
            }
        }
    }

    /**
     * Same adapter pattern for the list of map entries.
     */
    private class MapLocationsCallback(val callback: ResponseCallback<List<MapJson>>, val manager: RetrofitManager) :
        Callback<List<MapJson>> {
        override fun onFailure(call: Call<List<MapJson>>, t: Throwable) {
            callback.onFailure(t)
        }

        override fun onResponse(call: Call<List<MapJson>>, response: Response<List<MapJson>>) {
            if (response.isSuccessful && response.body() != null) {
                callback.onResponse(manager.toApiResult(response.body(), response))
            } else {
                callback.onFailure(null)
            }
        }
    }

    // Safe Worker Statuses

    fun getSafeWorkerStatuses(callback: ResponseCallback<SafeWorkerStatusesResponse>) {
        // Organization-scoped like the task settings call, so it depends on organizationId from
        // startSync.
        val settingsModel = settingsProvider.settingsModel
        val locationService = OkHttpClientFactory.create(
            settingsModel.organizationUrls.apiGatewayUrl,
            1,
            refreshTokenListener
        )
        val call = locationService.getSafeWorkerStatuses(
            getMapHeaders(accessToken, jsonContentType, apiVersion), organizationId
        )
        call?.enqueue(SafeWorkerStatusesCallback(callback, this))
    }

    /**
     * Forwards safe worker statuses. A missing body is reported as a failure.
     */
    private class SafeWorkerStatusesCallback(
        val callback: ResponseCallback<SafeWorkerStatusesResponse>,
        val manager: RetrofitManager
    ) :
        Callback<SafeWorkerStatusesResponse> {
        override fun onFailure(call: Call<SafeWorkerStatusesResponse>, t: Throwable) {
            callback.onFailure(t)
        }

        override fun onResponse(call: Call<SafeWorkerStatusesResponse>, response: Response<SafeWorkerStatusesResponse>) {
            if (response.isSuccessful && response.body() != null) {
                callback.onResponse(manager.toApiResult(response.body(), response))
            } else {
                callback.onFailure(null)
            }
        }
    }


    // Online contacts

    fun getOnlineContactIds(callback: ResponseCallback<List<String>>) {
        // Any exception while building the request is passed to the callback's onFailure.
        try {
            val settingsModel = settingsProvider.settingsModel!!
            // Passes 5 as the factory's second argument here, while most requests pass 1. postJson
            // fills the same position with its retry count.
            val locationService = OkHttpClientFactory.create(
                settingsModel.organizationUrls.wssUrl,
                5,
                refreshTokenListener
            )
            // Uses the service's getMutedGroups endpoint and delivers its list of strings to the
            // caller as the online contact ids.
            val call = locationService.getMutedGroups(getMapHeaders(accessToken, jsonContentType, apiVersion))
            call?.enqueue(OnlineContactIdsCallback(callback, this))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    /**
     * Adapts the List<String> result. Both a transport failure and an empty or failed response end
     * in onFailure.
     */
    private class OnlineContactIdsCallback(
        val callback: ResponseCallback<List<String>>,
        val manager: RetrofitManager
    ) :
        Callback<List<String>> {
        override fun onFailure(call: Call<List<String>>, t: Throwable) {
            callback.onFailure(t)
        }

        override fun onResponse(call: Call<List<String>>, response: Response<List<String>>) {
            if (response.isSuccessful && response.body() != null) {
                callback.onResponse(manager.toApiResult(response.body(), response))
            } else {
                callback.onFailure(null)
            }
        }
    }

    // Send JsonData
    fun sendJsonData(json: JsonObject, callback: ResponseCallback<Boolean>?) {
        // Without a token nothing is sent, and the callback is not called at all, so callers
        // cannot rely on hearing back.
        if (accessToken == null) {
            return
        }
        val settingsModel = settingsProvider.settingsModel!!
        val retrofitService = OkHttpClientFactory.create(
            settingsModel.organizationUrls.wssUrl,
            5,
            refreshTokenListener
        )
        // Sends the JSON through the service's registerDevice call on the WSS base URL.
        val call = retrofitService.registerDevice(getMapHeaders(accessToken, jsonContentType, apiVersion), json)
        // The callback may be null, and VoidCallback guards every use of it.
        call?.enqueue(VoidCallback(callback, this))
    }

    // Check App Version
    fun checkAppVersion(appName: String, callback: ResponseCallback<VersionModel>) {
        // Asks the WSS server for the version record of the named app. The result arrives through
        // VersionCallback.
        val settingsModel = settingsProvider.settingsModel!!
        val retrofitService = OkHttpClientFactory.create(
            settingsModel.organizationUrls.wssUrl,
            1,
            refreshTokenListener
        )
        val call = retrofitService.getVersion(getMapHeaders(accessToken, jsonContentType, apiVersion), appName)
        call?.enqueue(VersionCallback(callback, this))
    }

    /**
     * For bodiless (Void) responses. Success is reported as the Boolean body true, because the
     * success flag itself is passed to toApiResult as the body.
     */
    private class VoidCallback(val callback: ResponseCallback<Boolean>?, val manager: RetrofitManager) :
        Callback<Void> {
        override fun onFailure(call: Call<Void>, t: Throwable) {
            callback?.onFailure(t)
        }

        override fun onResponse(call: Call<Void>, response: Response<Void>) {
            if (response.isSuccessful) {
                callback?.onResponse(manager.toApiResult(response.isSuccessful, response))
            } else {
                callback?.onFailure(null)
            }
        }
    }

    /**
     * Forwards the VersionModel. A missing body is treated as a failure.
     */
    private class VersionCallback(val callback: ResponseCallback<VersionModel>, val manager: RetrofitManager) :
        Callback<VersionModel> {
        override fun onFailure(call: Call<VersionModel>, t: Throwable) {
            callback.onFailure(t)
        }

        override fun onResponse(call: Call<VersionModel>, response: Response<VersionModel>) {
            if (response.isSuccessful && response.body() != null) {
                callback.onResponse(manager.toApiResult(response.body(), response))
            } else {
                callback.onFailure(null)
            }
        }
    }

    // Upload Event Collector
    fun uploadEvents(vararg eventCollectorDataArray: EventCollectorData): ApiResponse<Boolean> {
        // The vararg is copied into an Array with the spread operator so it can be captured by the
        // callable. Authorization is required, so a missing token yields 498.
        return runWithExecutor(
            Callable { uploadEventData(this, arrayOf(*eventCollectorDataArray)) }, true
        ) as ApiResponse<Boolean>
    }

    // Token exchange
    fun exchangeToken(
        subjectToken: String?,
        clientId: String?,
        baseUrl: String,
    ): ApiResponse<RefershResponse> {
        // The token exchange runs without authorization because its purpose is to obtain tokens.
        // baseUrl is the token endpoint.
        return runWithExecutor(
            Callable {
                exchangeAccessToken(
                    baseUrl,
                    this,
                    clientId, subjectToken
                )
            }, false
        ) as ApiResponse<RefershResponse>
    }

    // Login

    fun loginWithPasswordAsync(
        userName: String, userPassword: String,
        tokenEndpointUri: String, clientID: String
    ): ApiResponse<AccessTokenResponse> {
        // Blocking password login. No token is needed, and on failure the server's error body text
        // becomes the message.
        return runWithExecutor(Callable {
            loginWithPassword(
                tokenEndpointUri,
                this,
                userName, userPassword, clientID
            )
        }, false) as ApiResponse<AccessTokenResponse>
    }

    /**
     * Blocking refresh. An HTTP 400 is also recorded as a failed login through sendLogsHelper.
     */
    fun refreshAccessTokenAsync(refreshToken: String?, clientId: String?, baseUrl: String): ApiResponse<RefershResponse> {
        return runWithExecutor(
            Callable {
                refreshAccessToken(
                    baseUrl,
                    this,
                    refreshToken, clientId
                )
            }, false
        ) as ApiResponse<RefershResponse>
    }

    // Post JSON

    fun postJsonAsync(baseUrl: String, json: JSONObject, retriesCount: Int): ApiResponse<JSONObject> {
        // A generic authorized JSON POST to any base URL. retriesCount is passed through to the
        // client factory.
        return runWithExecutor(Callable { postJson(baseUrl, retriesCount, this, json) }, true)
                as ApiResponse<JSONObject>
    }

    // Geocode API

    fun geocodeLatLng(latlng: String, apiKey: String): ApiResponse<JsonObject> {
        // Runs without authorization, because the API key travels as a query parameter rather than
        // as a header.
        return runWithExecutor(Callable {
            geocodeLatLng(
                this,
                latlng, apiKey
            )
        }, false) as ApiResponse<JsonObject>
    }

    /**
     * Sent without a Content-Type header. The request carries only authorization and the API
     * version.
     */
    fun getTeamForUser(contactId: String?, callback: ResponseCallback<TeamForUser>) {
        val settingsModel = settingsProvider.settingsModel
        val locationService = OkHttpClientFactory.create(
            settingsModel.organizationUrls.apiGatewayUrl,
            1,
            refreshTokenListener
        )
        // contactId may be null and is passed to the service unchanged.
        val call = locationService.getTeamForUser(
            getMapHeaders(this.accessToken, null, apiVersion), contactId
        )
        call?.enqueue(TeamForUserCallback(callback, this))
    }

    private class TeamForUserCallback(val callback: ResponseCallback<TeamForUser>, val manager: RetrofitManager) :
        Callback<TeamForUser> {

        override fun onFailure(call: Call<TeamForUser>, t: Throwable) {
            callback.onFailure(t)
        }

        override fun onResponse(call: Call<TeamForUser>, response: Response<TeamForUser>) {
            if (response.isSuccessful && response.body() != null) {
                callback.onResponse(manager.toApiResult(response.body(), response))
            } else {
                callback.onFailure(null)
            }
        }
    }

    // Mute or not
    fun setMuteContact(contact: Contact, mute: Boolean): ApiResponse<Boolean>? {
        // Blocking and authorized. The Boolean body mirrors the HTTP success flag rather than any
        // server payload.
        return runWithExecutor(Callable { setMute(mute, this, contact) }, true) as ApiResponse<Boolean>?
    }

    /**
     * enableRadioMode chooses between setting and deleting the focus contact in the companion
     * setFocusMode.
     */
    fun setFocusMode(focusModeContactID: String, enableRadioMode: Boolean): ApiResponse<Boolean>? {
        val focusModeContactIDLocal = focusModeContactID
        return runWithExecutor(
            Callable {
                setFocusMode(
                    enableRadioMode,
                    this,
                    focusModeContactIDLocal
                )
            }, true
        ) as ApiResponse<Boolean>?
    }

    /**
     * Assigns the contact to the user (POST users/assign), as PelbeRenManager.assignContact asks.
     * A null id short-circuits to a null result without any request.
     */
    fun deleteFocusContact(contactId: String?): ApiResponse<Boolean>? {
        // No executor is created and no token check happens on this path.
        if (contactId == null) {
            return null
        }
        val localContactId = contactId
        return runWithExecutor(Callable { deleteFocusContactRequest(this, localContactId) }, true) as ApiResponse<Boolean>?
    }

    /**
     * Only affects clients created after this call, because each request builds its own client and
     * reads the field at that moment.
     */
    fun setRefreshTokenListener(refreshTokenListener: RefreshTokenProvider) {
        this.refreshTokenListener = refreshTokenListener
    }

    // Reverse geocode
    fun reverseGeocode(baseurl: String, latitude: Double, longitude: Double, format: String): ApiResponse<JsonObject> {
        // The caller supplies the base URL. The request carries no SDK headers, and format selects
        // the response format.
        return runWithExecutor(Callable { getReverseGeocode(baseurl, this, format, latitude, longitude) }, false)
                as ApiResponse<JsonObject>
    }

    /**
     * Invoked by the event bus for each LogEvent once registerEventBus has been called.
     */
    @Subscribe
    fun onEvent(event: LogEvent) {
        // A new IO-dispatcher scope per event keeps the blocking trace upload off the poster's
        // thread. The lateinit context, pelbeRenSdk and settingsProvider are read inside the
        // coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            sendTraceToServer(event.log, this@RetrofitManager.context, this@RetrofitManager.pelbeRenSdk.account, this@RetrofitManager.settingsProvider.settingsModel)
        }
    }

    /**
     * Holds the blocking request bodies run by runWithExecutor. Each one takes the manager
     * explicitly and creates a fresh client per call.
     */
    companion object {
        /**
         * Calls the public Google Geocoding API through the factory and returns only the first
         * match.
         */
        private fun geocodeLatLng(
            manager: RetrofitManager,
            latlng: String,
            apiKey: String
        ): ApiResponse<JsonObject> {
            // Results come back in the device's primary locale as a language tag such as "en-US".
            val language = manager.context.resources.configuration.locales.get(0).toLanguageTag()
            val mapApi = OkHttpClientFactory.create(
                "https://maps.googleapis.com/maps/api/geocode/", 1, manager.refreshTokenListener
            )
            // The call is executed synchronously, which is acceptable here because this runs on
            // the executor thread.
            val call = mapApi.geocode(latlng, language!!, apiKey)
            val response = call?.execute()

            // First entry of the "results" array, if any
            val body = response?.body()?.getAsJsonArray("results")?.elementAtOrNull(0)?.asJsonObject

            val errorMessage = if (response?.isSuccessful == true) {
                null
            } else {
                response?.message()
            }

            // If the factory produced no call, every field is null, including the success flag.
            return ApiResponse(response?.isSuccessful, body, response?.code(), errorMessage)
        }

        /**
         * Posts the form fields for the password grant. The offline_access scope asks the server
         * for a refresh token alongside the access token.
         */
        private fun loginWithPassword(
            tokenEndpointUri: String,
            manager: RetrofitManager,
            userName: String,
            userPassword: String,
            clientID: String
        ): ApiResponse<AccessTokenResponse> {
            // Passes null as the refresh-token provider so that a failing login is not retried
            // through the refresh flow.
            val service = OkHttpClientFactory.create(tokenEndpointUri, 1, null)
            val call = service.requestAccessToken(
                manager.getMapHeaders(null, manager.formContentType, manager.apiVersion),
                "password", userName, userPassword, clientID, "openid offline_access")
            val response = call?.execute()

            var message: String? = null
            // The error body can be read only once, so it is consumed here and kept as the
            // message. Successful responses leave the message null.
            if (response != null && !response.isSuccessful) {
                val errorBody = response.errorBody()
                message = errorBody?.string()
            }
            return ApiResponse(response?.isSuccessful, response?.body(), response?.code(), message)
        }

        /**
         * Builds the response field by field so the 400 check below can read the code.
         */
        private fun refreshAccessToken(
            tokenEndpointUri: String,
            manager: RetrofitManager,
            refreshToken: String?,
            clientId: String?
        ): ApiResponse<RefershResponse> {
            val service = OkHttpClientFactory.create(tokenEndpointUri, 1, null)
            val call = service.refreshToken(
                manager.getMapHeaders(null, manager.formContentType, manager.apiVersion),
                "refresh_token", clientId, refreshToken
            )
            val response = call?.execute()

            // An empty ApiResponse is filled in step by step. A null call leaves body, code and
            // succeeded all null.
            val apiResponse = ApiResponse<RefershResponse>()
            apiResponse.body = response?.body()
            apiResponse.code = response?.code()
            apiResponse.succeeded = response?.isSuccessful

            var message: String? = null
            // A null response also lands here, but the safe calls keep the message null in that
            // case.
            if (response == null || !response.isSuccessful) {
                message = response?.errorBody()?.string()
            }
            apiResponse.messageError = message

            val errorCode = apiResponse.code
            // Only an exact 400 is logged as a failed login. Other codes, such as 401, are just
            // returned.
            if (errorCode != null && errorCode == 400) {
                manager.pelbeRenSdk.sendLogsHelper.saveFailedLogin(
                    FailedLoginReason.HttpBadRequest,
                    "Http Bad Request"
                )
            }

            return apiResponse
        }

        /**
         * Swaps a subject access token for tokens in the named realm using the token-exchange
         * grant. The request asks for a refresh token as the returned token type.
         */
        private fun exchangeAccessToken(
            tokenEndpointUri: String,
            manager: RetrofitManager,
            clientId: String?,
            subjectToken: String?
        ): ApiResponse<RefershResponse> {
            val service = OkHttpClientFactory.create(tokenEndpointUri, 1, null)
            // The positional arguments follow the service method's parameter order, so they must
            // stay in this order.
            val call = service.exchangeToken(
                manager.getMapHeaders(null, manager.formContentType, manager.apiVersion),
                "urn:ietf:params:oauth:grant-type:token-exchange",
                clientId,
                "urn:ietf:params:oauth:token-type:access_token",
                "urn:ietf:params:oauth:token-type:refresh_token",
                "synch-realm",
                subjectToken,
                "openid offline_access"

            )
            val response = call?.execute()

            val apiResponse = ApiResponse<RefershResponse>()
            apiResponse.body = response?.body()
            apiResponse.code = response?.code()
            apiResponse.succeeded = response?.isSuccessful

            // A 400 is logged with a message that marks the exchange path. No error message is
            // stored in the returned response.
            val errorCode = apiResponse.code
            if (errorCode != null && errorCode == 400) {
                manager.pelbeRenSdk.sendLogsHelper.saveFailedLogin(
                    FailedLoginReason.HttpBadRequest,
                    "exchangeAccessTokenApi Http Bad Request"
                )
            }

            return apiResponse
        }

        /**
         * Authorized JSON POST used by postJsonAsync and the trace upload. On failure the message
         * is the HTTP reason phrase, not the body.
         */
        private fun postJson(
            baseUrl: String,
            retriesCount: Int,
            manager: RetrofitManager,
            json: JSONObject
        ): ApiResponse<JSONObject> {
            // Unlike most calls, the retry count here comes from the caller.
            val service = OkHttpClientFactory.create(baseUrl, retriesCount, manager.refreshTokenListener)
            val call = service.postJson(
                manager.getMapHeaders(manager.accessToken, manager.jsonContentType, manager.apiVersion), json)

            val response = call?.execute()

            var errorMessage: String? = null
            if (response != null && !response.isSuccessful) {
                errorMessage = response.message()
            }

            return ApiResponse(response?.isSuccessful, response?.body(), response?.code(), errorMessage)
        }

        /**
         * Looks up organization URLs by organization id. The gateway URL comes from the settings
         * already loaded, so some settings must exist before the first lookup.
         */
        private fun getOrganizationUrlsById(manager: RetrofitManager, organizationId: String): ApiResponse<OrganizationUrlsResponse> {
            val gatewayService = OkHttpClientFactory.create(manager.settingsProvider.settingsModel.organizationUrls.apiGatewayUrl, 1, null)
            val call = gatewayService.getOrganizationUrls(organizationId)
            val response = call?.execute()

            val errorMessage = if (response?.isSuccessful == true) {
                null
            } else {
                response?.message()
            }

            return ApiResponse(response?.isSuccessful, response?.body(), response?.code(), errorMessage)
        }

        /**
         * Tenant variant of the URL lookup. It sends no headers, like the id lookup.
         */
        private fun getOrganizationUrlsByTenant(manager: RetrofitManager, tenantId: String): ApiResponse<OrganizationUrlsResponse> {
            val gatewayService = OkHttpClientFactory.create(manager.settingsProvider.settingsModel.organizationUrls.apiGatewayUrl, 1, null)
            val call = gatewayService.getTenantUrls(tenantId)
            val response = call?.execute()

            val errorMessage = if (response?.isSuccessful == true) {
                null
            } else {
                response?.message()
            }

            return ApiResponse(response?.isSuccessful, response?.body(), response?.code(), errorMessage)
        }

        /**
         * Returns only the success flag, body and code. No error message is set even on failure.
         */
        private fun getTasksForUser(manager: RetrofitManager, userId: String): ApiResponse<List<TaskEntity>> {
            val gatewayService = OkHttpClientFactory.create(manager.settingsProvider.settingsModel.organizationUrls.apiGatewayUrl, 1,
                manager.refreshTokenListener)
            // Uses the gateway's getDraftTasks endpoint. Content-Type is omitted because this call
            // sends no body.
            val call = gatewayService.getDraftTasks(manager.getMapHeaders(manager.accessToken, null, manager.apiVersion), userId)
            val response = call?.execute()
            val apiResponse = ApiResponse<List<TaskEntity>>()
            apiResponse.succeeded = response?.isSuccessful
            apiResponse.body = response?.body()
            apiResponse.code = response?.code()
            return apiResponse
        }

        /**
         * Fetches a single task by id with the same header set and field-by-field result as
         * getTasksForUser.
         */
        private fun getTask(manager: RetrofitManager, taskId: String): ApiResponse<TaskEntity> {
            val gatewayService = OkHttpClientFactory.create(manager.settingsProvider.settingsModel.organizationUrls.apiGatewayUrl, 1,
                manager.refreshTokenListener)
            val call = gatewayService.getTask(manager.getMapHeaders(manager.accessToken, null, manager.apiVersion), taskId)
            val response = call?.execute()
            val apiResponse = ApiResponse<TaskEntity>()
            apiResponse.succeeded = response?.isSuccessful
            apiResponse.body = response?.body()
            apiResponse.code = response?.code()
            return apiResponse
        }

        /**
         * Organization-scoped, so it relies on organizationId having been set by startSync.
         */
        private fun getUserTypes(manager: RetrofitManager): ApiResponse<List<UserType>> {
            val gatewayService = OkHttpClientFactory.create(manager.settingsProvider.settingsModel.organizationUrls.apiGatewayUrl, 1,
                manager.refreshTokenListener)
            val call = gatewayService.getUserTypes(manager.getMapHeaders(manager.accessToken, null, manager.apiVersion), manager.organizationId)
            val response = call?.execute()

            val apiResponse = ApiResponse<List<UserType>>()
            apiResponse.succeeded = response?.isSuccessful
            // Unwraps the list from the response wrapper. A failed or empty response gives a null
            // body.
            apiResponse.body = response?.body()?.userTypes
            apiResponse.code = response?.code()

            return apiResponse
        }

        /**
         * Latitude and longitude are sent as their Double.toString text, for example 51.5 becomes
         * "51.5".
         */
        private fun  getReverseGeocode(baseurl: String, manager: RetrofitManager, format: String, latitude: Double, longitude: Double): ApiResponse<JsonObject> {
            val gatewayService = OkHttpClientFactory.create(baseurl, 1, manager.refreshTokenListener)
            val call = gatewayService.reverseGeocode(format, latitude.toString(), longitude.toString())
            val response = call?.execute()
            val errorMessage = if (response?.isSuccessful == true) {
                null
            } else {
                response?.message()
            }

            return ApiResponse(response?.isSuccessful, response?.body(), response?.code(), errorMessage)
        }

        /**
         * Mutes or unmutes a user or group contact on the WSS server.
         */
        private fun setMute(mute: Boolean, manager: RetrofitManager, contact: Contact): ApiResponse<Boolean> {
            val setMuteRequest = SetMuteRequest(mute)

            val settings = manager.settingsProvider.settingsModel!!
            val wssService = OkHttpClientFactory.create(settings.organizationUrls.wssUrl, 1, manager.refreshTokenListener)

            // The path segment is "groups" when the contact is a Group and "users" for any other
            // contact type.
            val call = wssService.setMute(
                manager.getMapHeaders(manager.accessToken, manager.jsonContentType, manager.apiVersion),
                if (contact is Group) "groups" else "users"
                , contact.id, setMuteRequest)
            val response = call?.execute()

            val errorMessage = if (response?.isSuccessful == true) {
                null
            } else {
                response?.message()
            }

            // The success flag is used both as the Boolean body and as succeeded.
            return ApiResponse(response?.isSuccessful, response?.isSuccessful, response?.code(), errorMessage)
        }

        /**
         * Both branches use the same WSS client setup and differ only in which endpoint they call.
         */
        private fun setFocusMode(enableRadioMode: Boolean, manager: RetrofitManager, focusModeContactID: String) :ApiResponse<Boolean> {
            val call: Call<Void>?
            if(enableRadioMode) {
                val settings = manager.settingsProvider.settingsModel!!
                val wssService = OkHttpClientFactory.create(settings.organizationUrls.wssUrl, 1, manager.refreshTokenListener)
                call = wssService.setFocusMode(
                    manager.getMapHeaders(manager.accessToken, manager.jsonContentType, manager.apiVersion),
                    focusModeContactID)
            } else {
                val settings = manager.settingsProvider.settingsModel!!
                val wssService = OkHttpClientFactory.create(settings.organizationUrls.wssUrl, 1, manager.refreshTokenListener)
                call = wssService.deleteFocusMode(
                    manager.getMapHeaders(manager.accessToken, manager.jsonContentType, manager.apiVersion),
                    focusModeContactID
                )
            }
            // A null call (if the factory returns none) gives an all-null response.
            val response = call?.execute()

            val errorMessage = if (response?.isSuccessful == true) {
                null
            } else {
                response?.message()
            }

            // Like setMute, it reports success as the Boolean body.
            return ApiResponse(response?.isSuccessful, response?.isSuccessful, response?.code(), errorMessage)

        }

        /**
         * Sends the id through the service's assignContact call. The result carries the success
         * flag as its body.
         */
        private fun deleteFocusContactRequest(manager: RetrofitManager, contactId: String) :ApiResponse<Boolean> {
            val settings = manager.settingsProvider.settingsModel!!
            val wssService = OkHttpClientFactory.create(settings.organizationUrls.wssUrl, 1, manager.refreshTokenListener)
            val call =  wssService.assignContact(
                manager.getMapHeaders(manager.accessToken, manager.jsonContentType, manager.apiVersion),
                contactId)
            val response = call?.execute()

            val errorMessage = if (response?.isSuccessful == true) {
                null
            } else {
                response?.message()
            }

            // A null response gives null for succeeded, body and code alike.
            return ApiResponse(response?.isSuccessful, response?.isSuccessful, response?.code(), errorMessage)
        }

        /**
         * Loads the current user's profile from the WSS server. This is what each sync tick runs.
         */
        private fun  fetchAccount(manager: RetrofitManager, postAccountLoaded: Boolean) : ApiResponse<Account> {
            val settingsModel = manager.settingsProvider.settingsModel!!
            val locationService = OkHttpClientFactory.create(settingsModel.organizationUrls.wssUrl, 1, manager.refreshTokenListener)
            val call = locationService.getMyProfile(manager.getMapHeaders(manager.accessToken, manager.jsonContentType, manager.apiVersion))
            val response = call?.execute()
            // The account is published only on success and when requested. postSticky keeps the
            // latest AccountEvent, so subscribers that register later still receive it.
            if (response != null && response.isSuccessful && postAccountLoaded) {
                EventBusRegistry.getDefaultBus().postSticky(AccountEvent(response.body()))
            }

            val errorMessage = if (response?.isSuccessful == true) {
                null
            } else {
                response?.message()
            }

            // The body is returned even when the flag was false, which lets callers inspect it
            // directly.
            return ApiResponse(response?.isSuccessful, response?.body(), response?.code(), errorMessage)
        }

        /**
         * The chain uses no null-safe calls, so any exception from building or executing the
         * request propagates to runWithExecutor and becomes code -1.
         */
        private fun uploadEventData(
            manager: RetrofitManager,
            datas: Array<EventCollectorData>
        ): ApiResponse<Boolean> {
            // The extra true argument is passed only by this request. The events array is sent
            // with authorization and no Content-Type header.
            val response =
                OkHttpClientFactory.create(
                    manager.settingsProvider.settingsModel.organizationUrls.apiGatewayUrl, 1,
                    manager.refreshTokenListener, true)
                    .postEvents(manager.getMapHeaders(manager.accessToken, null, manager.apiVersion), datas)
                    .execute()
            // Only the code and success flag are filled in. The body and message stay unset.
            val apiResponse = ApiResponse<Boolean>()
            apiResponse.code = response.code()
            apiResponse.succeeded = response.isSuccessful
            return apiResponse
        }
    }
}
