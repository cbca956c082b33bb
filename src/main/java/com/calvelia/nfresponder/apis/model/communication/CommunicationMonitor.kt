/*
 * Tracks whether the app can reach its server by combining HTTP response codes, network up/down
 * events and ping requests into one ConnectivityStatus. The constructor hooks reportHttpStatusCode
 * into ApiClient and a NetworkStateHandler into NetworkConnectivityManager. Both paths, plus
 * successful pings, go through updateConnectivityStatus, which notifies registered listeners only
 * when the status changes. The companion holds a single instance, created by getOrCreate and
 * dropped by resetMonitor. Its getters fall back to UNKNOWN, Long.MAX_VALUE or false while no
 * instance exists.
 */
package com.calvelia.nfresponder.apis.model.communication

import android.content.Context
import concurrent.trimTo
import app.json2.JsonBuilder
import app.net.ApiClient
import app.net.ApiResponse
import app.net.ServerUrlBuilder
import app.time2.TimeUtil
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.utils.callbacks.WeakRegister
import com.calvelia.nfresponder.apis.utils.connectivity.NetworkConnectivityManager
import com.calvelia.nfresponder.apis.utils.exceptions.CaughtException
import com.calvelia.nfresponder.apis.utils.threading.FuturePromise
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class CommunicationMonitor(context: Context) : WeakRegister<CommunicationMonitor.StatusListener>() {

    fun interface StatusListener {
        fun onNetworkConnectivityChange(status: ConnectivityStatus)
    }

    /**
     * Records one reported HTTP status code with the time it arrived; only codes 200–299 count
     * when measuring time since the last communication.
     */
    private class ReportedStatus(private val statusCode: Int) {
        val timestamp = TimeUtil.systemNowMillis()

        val isSuccess
            get() = statusCode in 200..299
    }

    private val contextRef = WeakReference(context.applicationContext)
    private val context get() = contextRef.get()
    /**
     * Start time and future of the most recent ping, used to throttle pings and to hand back the
     * earlier future to callers who are throttled.
     */
    private var lastPing: LastPing? = null
    /**
     * Set while a ping job runs so a second caller cannot start another one at the same time.
     */
    private val pinging = AtomicBoolean(false)
    /**
     * Kept in insertion order and trimmed to 100 entries after each report, so the last successful
     * entry is the newest one.
     */
    private val statusHistory = ConcurrentLinkedQueue<ReportedStatus>()

    private val statusRef = AtomicReference(ConnectivityStatus.UNKNOWN)
    private val networkStateHandler = NetworkStateHandler()

    init {
        NetworkConnectivityManager.getInstance(context).addListener(networkStateHandler)
        // every HTTP response feeds the connectivity status
        ApiClient.setResponseHook(::reportHttpStatusCode)
    }

    data class LastPing(val timeStamp: Long, var future: FuturePromise<Boolean>? = null)

    /**
     * Starts a ping only if more than unlessPingedSecAgo seconds have passed and none is running;
     * otherwise returns the previous future, or null if there was never a ping. With no earlier
     * ping the time falls back to 0, so the elapsed time is large and a ping starts. Example: with
     * the default of 5 and a ping 3 s ago, the old future is returned.
     */
    private fun requestPingUnlessRecent(unlessPingedSecAgo: Int): FuturePromise<Boolean>? {
        return if ((TimeUtil.elapsedSecondsSince(lastPing?.timeStamp ?: 0L) > unlessPingedSecAgo
                    && pinging.compareAndSet(false, true))
        ) {
            val future: FuturePromise<Boolean> = FuturePromise.create()
            lastPing = LastPing(TimeUtil.systemNowMillis(), future)
            // The completion callback resolves the future to true only when the job ended without
            // an exception.
            JobManager.submit({
                val checkResponse = sendCheckRequest()
                val success = checkResponse.isSuccess
                if (success)
                    updateConnectivityStatus(ConnectivityStatus.SERVER_REACHABLE)
                // Cleared before the failure is thrown so that a failed check does not block later
                // pings.
                pinging.set(false)
                if (!success) throw CaughtException(checkResponse.error)
            }, "PingTask") { e: Throwable? -> future.resolve(e == null) }
            future
        } else lastPing?.future
    }

    enum class KeepAliveReason(val value: String) {
        APP("app"),
        ECHO("echo"),
        WTF("wtf"),
        PING("ping")
    }

    companion object {
        private var instance: CommunicationMonitor? = null

        /**
         * Changed only by markCommunication and resetMonitor; it is separate from statusHistory.
         */
        private var lastCommunication = 0L


        val lastCommunicationTime: Long
            get() = lastCommunication

        val connectivityStatus: ConnectivityStatus
            get() = instance?.statusRef?.get() ?: ConnectivityStatus.UNKNOWN

        val isServerReachable: Boolean
            get() = connectivityStatus == ConnectivityStatus.SERVER_REACHABLE

        /**
         * Turns seconds since the last 2xx response back into epoch millis with whole-second
         * precision. Example: 12 s ago at now = 100000 gives 88000. Returns 0 when nothing is
         * known.
         */
        val lastPingTimestamp: Long
            get() {
                val secs = secondsSinceLastCommunication
                return if (secs == Long.MAX_VALUE) 0L else TimeUtil.systemNowMillis() - secs * 1000L
            }

        @Synchronized
        fun requestPing(unlessPingedSecAgo: Int = 5): FuturePromise<Boolean>? {
            return instance?.requestPingUnlessRecent(unlessPingedSecAgo)
        }

        private fun sendCheckRequest(): ApiResponse {
            val api = ApiClient()
            val url = ServerUrlBuilder().buildApiPath("KeepAlive/Check/json/#org/#org").toString()
            return api.get(url)
        }

        /**
         * Returns false, without registering the callback, when no monitor exists yet.
         */
        fun registerStatusListener(callback: StatusListener): Boolean {
            if (instance != null)
                instance!!.register("NetworkStateChange", callback)
            else return false
            return true
        }

        fun markCommunication() {
            lastCommunication = TimeUtil.systemNowMillis()
        }

        /**
         * Takes the newest 2xx entry in the history. Returns Long.MAX_VALUE when there is no
         * monitor, no success, or a timestamp that is not positive.
         */
        val secondsSinceLastCommunication: Long
            get() {
                if (instance == null) return Long.MAX_VALUE
                val lastSuccessfulStatus = instance!!.statusHistory.asSequence()
                    .filter(ReportedStatus::isSuccess)
                    .map(ReportedStatus::timestamp).lastOrNull()
                val finalAnswer: Long = when {
                    lastSuccessfulStatus == null -> Long.MAX_VALUE
                    lastSuccessfulStatus > 0L -> TimeUtil.elapsedSecondsSince(lastSuccessfulStatus)
                    else -> Long.MAX_VALUE
                }

                return finalAnswer
            }

        /**
         * Posts the user id, reason and extra info to the legacy or KeepAlive2 endpoint, and
         * reports whether the response was a success.
         */
        fun sendKeepAlive(
            reason: KeepAliveReason, otherInfo: String = "",
            isLegacy: Boolean = false
        ): Boolean {

            val cfg = ConfigurationStore.getInstance()

            val json =
                JsonBuilder(
                    "UserId" to cfg.userId,
                    "Reason" to reason.value,
                    "OtherInfo" to otherInfo,
                    "UpdateLastCommunication" to true
                ).toString()

            val api = ApiClient()

            val url =
                ServerUrlBuilder().buildApiPath(if (isLegacy) "MobileApp/KeepAlive/json/#org/#org" else "MobileApp/KeepAlive2/json/#org/#org")
                    .toString()

            return api.post(url, json).isSuccess
        }

        /**
         * Detaches the network listener and drops the instance so that the next getOrCreate builds
         * a new monitor.
         */
        @Synchronized
        internal fun resetMonitor() {
            lastCommunication = 0L
            val monitor = instance ?: return
            NetworkConnectivityManager.peekInstance()?.removeListener(monitor.networkStateHandler)
            instance = null
        }

        /**
         * Once an instance exists, the context passed in later calls is ignored.
         */
        fun getOrCreate(context: Context): CommunicationMonitor {
            if (instance == null) instance = CommunicationMonitor(context)
            return instance!!
        }

        fun unregisterStatusListener(callback: StatusListener) {
            instance?.unregister("NetworkStateChange", callback)
        }
    }

    private inner class NetworkStateHandler : NetworkConnectivityManager.NetworkListener {
        override fun networkDown() {
            updateConnectivityStatus(ConnectivityStatus.NO_WEB)
        }

        /**
         * If there has been no 2xx response in the last 20 s, or never, a ping checks the server
         * instead of assuming it is reachable.
         */
        override fun networkUp() {
            val lastCommTimeSec = secondsSinceLastCommunication
            if (lastCommTimeSec > 20) requestPing() else updateConnectivityStatus(ConnectivityStatus.SERVER_REACHABLE)
        }
    }

    /**
     * Runs for every HTTP response. Any code from 0 to 499 means the server answered, so 404 gives
     * SERVER_REACHABLE. A code like 503 gives INTERNET_REACHABLE when a network is available,
     * otherwise NO_WEB. Does nothing once the application context has been collected.
     */
    private fun reportHttpStatusCode(
        urlStr: String,
        statusCode: Int,
        optionalPayload: String?,
        legitimateStatusCodes: Set<Int>
    ) {
        val context = this.context ?: return
        statusHistory.add(ReportedStatus(statusCode))

        NetworkConnectivityManager.getInstance(context).witnessAvailableNetwork()

        if(statusCode!=HttpURLConnection.HTTP_FORBIDDEN)
        // a denied request leaves the status as it is
            updateConnectivityStatus(
                if (statusCode.toLong() in 0L..499L)
                    ConnectivityStatus.SERVER_REACHABLE
                else if (NetworkConnectivityManager.getInstance(context).hasAvailableNetwork())
                    ConnectivityStatus.INTERNET_REACHABLE
                else ConnectivityStatus.NO_WEB
            )

        trimTo(statusHistory, 100)
    }

    /**
     * getAndSet compares and stores in one atomic step, so two concurrent reports of the same
     * status notify only once. A listener that throws is skipped so the remaining listeners are
     * still called.
     */
    private fun updateConnectivityStatus(status: ConnectivityStatus) {
        if (statusRef.getAndSet(status) != status)
            getCallees("NetworkStateChange").forEach { cb ->
                try {
                    cb.onNetworkConnectivityChange(status)
                } catch (_: Exception) {
                }
            }
    }

}
