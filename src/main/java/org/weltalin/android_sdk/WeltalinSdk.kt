/*
 * Records device sensor, location and radio data for a session and syncs it to a server, with
 * video uploads going to S3. start() sets isStarted and launches runJob on an IO scope: it saves
 * the session settings to shared preferences and, for a new session, a Room row, then feeds
 * inertial sensor events through SensorRouter into BatchMemory. stop() cancels that job, stamps
 * the session's end time, clears in-memory state, and then either restarts the session or reports
 * the stop. Separately, the init block launches syncJob, which reruns runDataSyncFlows on each
 * network status change to push pending session starts, video uploads, ended sessions and sensor
 * batches from the database. The callbackFlow builders wrap Android and Play Services callback
 * APIs, registering when collection starts and unregistering in awaitClose.
 */
package org.weltalin.android_sdk

import android.content.Context
import android.hardware.SensorManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import org.weltalin.android_sdk.db.SessionInfo
import org.weltalin.android_sdk.util.Utils
import alrenix.DataSync
import alrenix.sessionConfig
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.location.GnssMeasurementsEvent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.PowerManager
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.room.Room
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.Priority
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import org.weltalin.android_sdk.aws.S3
import org.weltalin.android_sdk.data.ActivityData
import org.weltalin.android_sdk.data.BTDevice
import org.weltalin.android_sdk.data.Extras
import org.weltalin.android_sdk.data.GnssMeasurement
import org.weltalin.android_sdk.data.GnssStatusData
import org.weltalin.android_sdk.data.GpsData
import org.weltalin.android_sdk.data.LocationData
import org.weltalin.android_sdk.data.NearbyDevice
import org.weltalin.android_sdk.data.SensorData
import org.weltalin.android_sdk.data.SessionTimestampData
import org.weltalin.android_sdk.data.WifiAp
import org.weltalin.android_sdk.db.BatchInfo
import org.weltalin.android_sdk.db.SensorDatabase
import org.weltalin.android_sdk.db.VideoUpload
import org.weltalin.android_sdk.util.callbackTimeoutFlow
import org.weltalin.android_sdk.util.log
import org.weltalin.android_sdk.util.retryConsecutiveWithExponentialBackoffDelay
import org.weltalin.android_sdk.util.retryConsecutiveWithStepBackoffDelay
import org.weltalin.android_sdk.util.toJsonElement
import org.weltalin.android_sdk.util.waitList
import alrenix.sessionEndRequest

/**
 * Returns a readable name for the transport of the given network capabilities.
 * * @param cap The [NetworkCapabilities] object to analyze.
 * @return "WIFI", "CELL", "ETHERNET", "UNKNOWN", or "null" if [cap] is null.
 */
internal fun getNetworkType(cap: NetworkCapabilities?): String {
    return when(cap) {
        null -> "null"
        else ->
            when {
                // The checks run in order (Wi-Fi, then cellular, then Ethernet), so a network that
                // reports both Wi-Fi and cellular transports is named WIFI.
                cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELL"
                cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                else -> "UNKNOWN"
            }
    }
}

/**
 * Builds a session config from the stored SessionInfo plus live device facts and sends it through
 * the client's config-taking syncStartSession overload. runDataSyncFlows writes the sessionId from
 * the returned SessionStart back into the row as its token.
 */
internal suspend fun GrpcClient.syncStartSession(data: SessionInfo
                                        , wifiManager: WifiManager, ctx: Context): DataSync.SessionStart {
    val config = sessionConfig {
        uuid = data.uuid
        sensorRate = data.sensorRate
        sensorCalibrated = data.sensorCalibrated
        sensorWakeup = data.sensorWakeup
        // locationId is set only when locationID has non-whitespace content; otherwise the
        // builder's default value is left in place.
        if (data.locationID.isNotBlank()) {
            locationId = data.locationID
        }
        startTime = data.startTime
        // isScanThrottleEnabled exists only from API 30, so older devices report THROTTLE_UNKNOWN
        // rather than a guessed state.
        wifiThrottlingState = if (Build.VERSION.SDK_INT >= 30) {
            if (wifiManager.isScanThrottleEnabled) {
                DataSync.WiFiScanThrottleState.THROTTLE_ON
            } else {
                DataSync.WiFiScanThrottleState.THROTTLE_OFF
            }
        } else {
            DataSync.WiFiScanThrottleState.THROTTLE_UNKNOWN
        }

        clientVersion = Utils.getAppVersion(ctx)
    }

    return syncStartSession(config)
}

/**
 * Converts Android Sensor Manager delay constants into microsecond intervals.
 * * @param sensorReportingDelay One of [SensorManager.SENSOR_DELAY_FASTEST], [SensorManager.SENSOR_DELAY_GAME], etc.
 * @return Delay in microseconds; unknown values are returned unchanged.
 */
internal fun getSensorDelay(sensorReportingDelay: Int): Int {
    return when(sensorReportingDelay) {
        // Worked values: SENSOR_DELAY_GAME gives 20000 µs (50 Hz), SENSOR_DELAY_UI gives 66667 µs
        // (about 15 Hz) and SENSOR_DELAY_NORMAL gives 200000 µs (5 Hz). FASTEST becomes 0, which
        // asks the sensor for its highest rate.
        SensorManager.SENSOR_DELAY_FASTEST -> 0
        SensorManager.SENSOR_DELAY_GAME -> 20000
        SensorManager.SENSOR_DELAY_UI -> 66667
        SensorManager.SENSOR_DELAY_NORMAL -> 200000
        else -> sensorReportingDelay
    }
}

/**
 * Constructing an instance opens the shared database and immediately starts the sync loop in init,
 * so destroy() is needed to stop that loop. syncMode is handed to BatchMemory, and session-start
 * syncing checks memory.syncMode.cloudEnabled on every row. The opt-in covers flatMapConcat, which
 * kotlinx.coroutines marks as experimental.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class WeltalinSdk (internal val context: Context, syncMode: SyncMode = SyncMode.Cloud) {
    /**
     * Reads the device id from runningSession, so it is null until startNewSessionInline has run
     * and again after a stop() without restart.
     */
    fun getDeviceId() = runningSession?.deviceId

    /**
     * Returns a copy taken under the list's own lock, so callers can iterate it while sendPor
     * appends and stop clears it on other threads.
     */
    fun getPorHistory() = synchronized(porHistory) { porHistory.toList() }

    companion object {
        private var _db: SensorDatabase? = null
        /**
         * Builds one Room database named sensor_db lazily and keeps it in the companion, so every
         * SDK instance in the process shares it. fallbackToDestructiveMigration means a schema
         * change with no migration recreates the database, discarding stored sessions and batches
         * instead of failing to open.
         */
        public fun getDb(context: Context): SensorDatabase {
            if (_db == null) {
                synchronized(SensorDatabase::class) {
                    _db = Room.databaseBuilder(context, SensorDatabase::class.java, "sensor_db")
                        .fallbackToDestructiveMigration()
                        .build()
                }
            }
            return _db!!
        }

        const val TAG = "WeltalinSdk"
        const val SYNC_MODE = "sync_mode"
        const val SDK_PREFS = "sdk_prefs"
        const val RUNNING_SESSION = "running_session"
        /**
         * 5 * 60 * 1000 ms is 300,000 ms, i.e. five minutes.
         */
        const val SESSION_RESTART_THRESHOLD = 5 * 60 * 1000
        const val MOCK_LOCATION_ENABLED_KEY =  "mock_location_enabled"
        public const val BUFFER_CAPACITY = 100
        /**
         * 5 * 1000 ms, i.e. five seconds.
         */
        public const val SYNC_PERIOD: Long = 5 * 1000
        /**
         * Action of the activity-recognition PendingIntent. activityFlow aims that intent at this
         * package and registers a non-exported receiver for the same action.
         */
        private const val TRANSITIONS_RECEIVER_ACTION = "org.weltalin.android_sdkTRANSITIONS_RECEIVER_ACTION"
    }

    /**
     * start() sets isStarted before runJob does any work, and stop() clears it. Both return early
     * based on it, so it guards against double start/stop rather than showing that the session job
     * is already recording.
     */
    fun isStarted() = isStarted
    internal var isStarted = false


    /**
     * Used as the key of the clients map, so data-class equality decides reuse: sessions with the
     * same ingester target, auth target, API key and device id share one GrpcClient.
     */
    data class ClientConfig(val ingesterTarget: String, val authTarget: String, val apiKey: String, val deviceId: String) {
        constructor(session: SessionInfo): this(session.ingesterTarget, session.authTarget, session.apiKey, session.deviceId)
    }

    /**
     * Serialized with Gson into shared preferences under RUNNING_SESSION when a session starts,
     * and cleared by stop(). stop(true) restarts from this snapshot, so every field here carries
     * over to the new session except uuid.
     */
    data class RunningSession(
        val uuid: String,
        val apiKey: String,
        val deviceId: String,
        val locationId: String,
        val authTarget: String,
        val ingesterTarget: String,
        val streamerTarget: String,
        val rate: Int,
        val calibrated: Boolean,
        val wakeup: Boolean,
        val recordVideo: Boolean,
        val recordArcore: Boolean,
        val collectBluetooth: Boolean = true,
    )


    /**
     * wifiScanFlow's retry block checks for this type and waits one period before retrying when it
     * sees it.
     */
    public class ServerCommunicationException(): IOException()
    /**
     * App-facing hooks. Those invoked in this file are called from IO-dispatcher coroutines, not
     * the main thread: the session id in runDataSyncFlows, the session stop in stop(), and the
     * video status in syncVideo.
     */
    internal var onCurrentSessionIdRetreived: ((String) -> Unit)? = null
    internal var onSessionStop: ((UUID?, String?, String?) -> Unit)? = null
    /**
     * Non-null only while receivePorFlow is being collected. sendPor forwards through it, so Por
     * values sent with no collector still reach porHistory but are emitted nowhere.
     */
    private var onSetPor: ((List<Por>) -> Unit)? = null
    internal var onError: ((Throwable) -> Unit)? = null
    /**
     * Non-null only while receiveARCoreFlow is being collected; sendARCoreData drops events at any
     * other time.
     */
    private var onARCoreData: ((ARCoreEvent) -> Unit)? = null
    internal var onVideoUploadStatus: ((Int, Long, Long, String) -> Unit)? = null
    internal var onAndroidLocation: ((List<LocationData>) -> Unit)? = null
    internal var onSessionStart: (() -> Unit)? = null
    /**
     * stop() releases it and, on API 33+, clears its state listener. An exception from either call
     * is caught and printed, so teardown carries on.
     */
    private var wakelock: PowerManager.WakeLock? = null

    fun getOnVideoUploadStatus() = onVideoUploadStatus

    fun sendARCoreData(event: ARCoreEvent) = onARCoreData?.invoke(event)

    fun setOnCurrentSessionIdRetreived(onCurrentSessionIdRetreived: ((String) -> Unit)?) {
        this.onCurrentSessionIdRetreived = onCurrentSessionIdRetreived
    }

    fun setOnSessionStop(onSessionStop: ((UUID?, String?, String?) -> Unit)?) {
        this.onSessionStop = onSessionStop
    }

    fun setOnError(onError: ((Throwable) -> Unit)?) {
        this.onError = onError
    }

    fun getOnError() = onError

    fun getOnCurrentSessionIdRetreived() = onCurrentSessionIdRetreived

    fun getOnSessionStop() = onSessionStop

    internal val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * Millisecond time of the last scan delivered to the SCAN_RESULTS_AVAILABLE handler. -1 means
     * no scan has arrived since construction or the last stop().
     */
    private var lastWifiScanTimestamp = -1L
    private val db = getDb(context)
    /**
     * In-memory buffers for extras, Wi-Fi and sensor data, built on the shared database. stop()
     * empties them with clearAll().
     */
    internal val memory = BatchMemory(db, syncMode)
    /**
     * Scope for runJob, syncJob and stop's teardown coroutine. destroy() cancels syncJob but never
     * the scope itself.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)
    /**
     * Its networkStatus flow drives the restart loop in init.
     */
    private val networkStatusTracker = NetworkStatusTracker(context)

    // Settings of the running session, or null if not running
    internal var runningSession: RunningSession? = null

    // UUID of the running session
    internal var sessionUUID: UUID? = null

    // Session id issued by the server for the running session
    internal var sessionTokenId: String? = null

    // A mapping of BroadcastReceiver intent to sdk lambda
    internal val broadcastIntents: Map<String, suspend (Intent) -> Unit> = mapOf<String, suspend (Intent) -> Unit>(
        Intent.ACTION_SCREEN_ON to { intent: Intent ->
            val time = System.currentTimeMillis()

            // Every handler in this map records its event as an Extras row only while a session
            // UUID is set, and uses the wall-clock time of receipt rather than any time carried in
            // the intent.
            getSessionUUID()?.let {
                memory.extras.put(Extras(it, "screen_state", "on", time))
            }
        },
        Intent.ACTION_SCREEN_OFF to { intent: Intent ->
            val time = System.currentTimeMillis()

            getSessionUUID()?.let {
                memory.extras.put(Extras(it,"screen_state", "off", time))
            }
        },
        PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED to { intent: Intent ->
            val powerm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // The idle state is read from PowerManager at receipt; the handler takes nothing from
            // the intent.
            val mIdleMode = powerm.isDeviceIdleMode

            val time = System.currentTimeMillis()

            getSessionUUID()?.let {
                memory.extras.put(Extras(it, "idle_mode", if (mIdleMode) "true" else "false", time))
            }
        },
        Intent.ACTION_BATTERY_CHANGED to { intent: Intent ->
            val statusInt = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // FULL counts as charging, so a phone on its charger at 100% reports charging=true. A
            // missing EXTRA_STATUS defaults to -1 and reports false.
            val isCharging = statusInt == BatteryManager.BATTERY_STATUS_CHARGING
                    || statusInt == BatteryManager.BATTERY_STATUS_FULL
            val chargeMap = mapOf(
                "charging" to isCharging,
                "plug" to when (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
                    BatteryManager.BATTERY_PLUGGED_AC -> "ac"
                    BatteryManager.BATTERY_PLUGGED_USB -> "usb"
                    BatteryManager.BATTERY_PLUGGED_WIRELESS -> "wireless"
                    BatteryManager.BATTERY_PLUGGED_DOCK -> "dock"
                    else -> "unknown"
                }
            )

            val time = System.currentTimeMillis()

            getSessionUUID()?.let {
                // The map is converted with toJsonElement and then encoded, giving a value such as
                // {"charging":true,"plug":"usb"}, in the map's insertion order.
                memory.extras.put(Extras(it, "battery_changed", Json.encodeToString(toJsonElement(chargeMap)), time))
            }
        },
        WifiManager.SCAN_RESULTS_AVAILABLE_ACTION to wifiScanResults@{ intent: Intent ->
            try {
                log("IN WIFI SCAN RESULTS AVAILABLE: $intent")
                // A false EXTRA_RESULTS_UPDATED means the requested scan didn't complete and
                // scanResults would still hold an older scan, so nothing is stored and only
                // requestNewWifiScan is raised.
                val hasScanAvailable = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
                if (!hasScanAvailable) {
                    log("WIFI EXTRA RESULTS UPDATED == false")
                    requestNewWifiScan = true
                    return@wifiScanResults
                }

                log("IN WIFI EXTRA RESULTS UPDATED")

                // Reading scanResults needs location permission. A SecurityException is caught
                // below and logged, dropping this batch without affecting later broadcasts.
                val wifiResultList = wifiManager.scanResults
                if (wifiResultList == null) {
                    log("WIFI EXTRA RESULTS NULL!!")
                    requestNewWifiScan = true
                    return@wifiScanResults
                }

                log("WIFI RESULTS LEN = ${wifiResultList.size}")

                val now = System.currentTimeMillis()

                // Updated before the session check, so it tracks the last scan delivered, not the
                // last scan stored.
                lastWifiScanTimestamp = now

                // Scan id, different from the session uuid
                val uuid = UUID.randomUUID().toString()

                val sessionUUID = getSessionUUID()

                if (sessionUUID == null) {
                    log("WIFI sessionUUID NULL!")
                } else {
                    // Every non-null result becomes a WifiAp with the same now timestamp and the
                    // same scan id. For example, 12 access points give 12 rows that share one scan
                    // id and one time.
                    val nonNullResults = wifiResultList.filterNotNull()
                    log("WIFI RESULTS NON NULL LEN = ${nonNullResults.size}")

                    val wifiAps = nonNullResults.map {
                        WifiAp(sessionUUID, it, now, uuid)
                    }

                    // Transfer all at once to the global buffer after this scan
                    memory.wifi.puts(wifiAps)
                }
                // Reached on both the stored path and the no-session path, so every successful
                // delivery raises the flag; wifiScanFlow lowers it when startScan is accepted.
                requestNewWifiScan = true
            } catch (e: SecurityException) {
                log("IN WIFI SECURITY EXCEPTION")
                log("EXCEPT DETAIL: ${e}")
                e.printStackTrace()
            } catch (e: Exception) {
                log("IN WIFI EXCEPTION")
                log("EXCEPT DETAIL: ${e}")
                e.printStackTrace()
            }
        }
    )

    /**
     * Adapts a plain lambda to a BroadcastReceiver; the intent is asserted non-null before it is
     * passed on.
     */
    class ActivityRecognitionReceiver(val cb: (Intent) -> Unit): BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            cb(intent!!)
        }
    }

    // A `BroadcastReceiver` flow, good for custom native callback APIs like Wifi, Bluetooth, etc.
    internal fun broadcastReceiverFlow(vararg intents: String): Flow<Intent> {
        // Registers one receiver for every given action when collection starts and unregisters it
        // in awaitClose when the collector cancels. trySend never blocks the main-thread callback;
        // if the channel buffer is full, that intent is dropped.
        return callbackFlow {
            val receiver = receiver@{ intent: Intent ->
                trySend(intent)
            }

            val bcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    receiver(intent)
                }
            }

            val filter = IntentFilter()

            for (intent in intents) {
                filter.addAction(intent)
            }

            context.registerReceiver(bcastReceiver, filter)

            awaitClose {
                context.unregisterReceiver(bcastReceiver)
            }
        }
    }

    internal fun activityFlow(): Flow<ActivityData> {
        // Asks Play Services for activity updates about every 1000 ms, delivered as a broadcast to
        // TRANSITIONS_RECEIVER_ACTION. Each intent that carries a result becomes ActivityData
        // holding only its most probable activity.
        return callbackFlow {
            val receiver = receiver@{ intent: Intent ->
                if (ActivityRecognitionResult.hasResult(intent)) {
                    val result = intent.extras.let {
                        ActivityData(getSessionUUID().toString(), ActivityRecognitionResult.extractResult(intent)!!.mostProbableActivity)
                    }

                    trySend(result)
                }
            }

            val bcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    receiver(intent)
                }
            }

            val GMSactivityRecognitionClient = ActivityRecognition.getClient(context)

            // From API 31 the intent must be mutable so that Play Services can add the result
            // extras when it sends it. Before that, FLAG_CANCEL_CURRENT replaces any earlier
            // PendingIntent with request code 0 for this action.
            val targetIntent = PendingIntent.getBroadcast(
                context,
                0,
                Intent(TRANSITIONS_RECEIVER_ACTION).setPackage(context.packageName),
                if (android.os.Build.VERSION.SDK_INT < 31) PendingIntent.FLAG_CANCEL_CURRENT else PendingIntent.FLAG_MUTABLE
            )

            // Registering the receiver as not exported works because the PendingIntent targets
            // this package explicitly through setPackage.
            ContextCompat.registerReceiver(
                context,
                bcastReceiver,
                IntentFilter(TRANSITIONS_RECEIVER_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            // Registration is asynchronous and its outcome is only logged. If it fails, the flow
            // stays open and simply never emits.
            val task =
                GMSactivityRecognitionClient.requestActivityUpdates(1000, targetIntent).apply {
                    addOnSuccessListener {
                        log("ACTIVITY RECOG REGISTER SUCCESS")
                    }

                    addOnFailureListener { e: Exception ->
                        log("ACTIVITY RECOG REGISTER FAILURE!", e)
                    }
                }

            // Teardown order: the receiver goes first, then updates are removed, and the
            // PendingIntent is cancelled only after removal reports success.
            awaitClose {
                context.unregisterReceiver(bcastReceiver)
                GMSactivityRecognitionClient.removeActivityUpdates(targetIntent).apply {
                    addOnSuccessListener {
                        log("ACTIVITY RECOG REMOVE SUCCESS")
                        targetIntent.cancel()
                    }

                    addOnFailureListener { e: Exception ->
                        log("ACTIVITY RECOG REMOVE FAILURE", e)
                    }
                }
            }
        }
    }

    /**
     * Polls the sticky ACTION_BATTERY_CHANGED intent once per period; registerReceiver with a null
     * receiver only returns that intent. The level is scaled to a percentage, e.g. level 45 on
     * scale 50 gives 4500 / 50f = 90.0. The loop runs until the collector cancels.
     */
    private fun batteryChargeFlow(period: Duration): Flow<Float> {
        return flow {
            while (true) {
                val batteryStatus = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
                val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1

                emit(level * 100 / scale.toFloat())

                delay(period)
            }
        }
    }

    internal fun fusedLocationFlow(minInterval: Long): Flow<List<LocationData>> {
        // Requests high-accuracy fused location updates every minInterval ms on the main looper.
        // Each LocationResult batch is mapped to LocationData for the current session, and a batch
        // that arrives while no session is set becomes an empty list.
        return callbackFlow<LocationResult> {
            val callback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    trySend(locationResult)
                }
            }

            log("IN GET FUSED LOCATION TASK")

            val GMSfusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
            var locationRequest: LocationRequest = LocationRequest.create()
            locationRequest.apply {
                interval = minInterval
                priority = Priority.PRIORITY_HIGH_ACCURACY
            }

            log("IN RUN LOCATION TASK")

            // The settings check only logs its outcome. Location updates are requested whether or
            // not the device settings satisfy the request.
            val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
            val client: SettingsClient = LocationServices.getSettingsClient(context)
            val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())
            task.addOnSuccessListener {
                log("IN TASK SUCCESS")
            }
            task.addOnFailureListener { e ->
                log("IN TASK FAILURE")
                e.printStackTrace()
            }

            log("IN REQUEST LOCATION UPDATES")
            GMSfusedLocationClient.requestLocationUpdates(
                locationRequest,
                callback,
                Looper.getMainLooper()
            )

            awaitClose { GMSfusedLocationClient.removeLocationUpdates(callback) }
        }.map {
            val id = UUID.randomUUID().toString()
            getSessionUUID()?.let { sessionUUIDNonNull -> it.locations.map {
                LocationData(sessionUUIDNonNull, it)
            }} ?: listOf()
        }
    }

    /**
     * Advertises a non-connectable BLE packet whose service data under uuid is deviceId written as
     * a 4-byte big-endian int, then suspends until cancelled. The finally block stops advertising,
     * so cancelling the calling job is what ends the broadcast. deviceId must parse as an Int,
     * e.g. "258" becomes bytes 00 00 01 02.
     */
    internal suspend fun broadcastBeacon(
        uuid: UUID,
        deviceId: String,
    ) {
        val serviceUuid = ParcelUuid(uuid)
        val callback = object : AdvertiseCallback() {}
        val advertiser =
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
                .adapter
                .bluetoothLeAdvertiser

        try {
            val settings = AdvertiseSettings.Builder()
                .setConnectable(false)
                .build()
            val data = AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceData(
                    serviceUuid,
                    ByteBuffer.allocate(4).apply {
                        asIntBuffer().put(deviceId.toInt()); }.array()
                )
                .build()
            advertiser.startAdvertising(settings, data, callback)

            awaitCancellation()
        } finally {
            advertiser.stopAdvertising(callback)
        }
    }

    /**
     * For each UUID two filters are added, one matching the service UUID and one matching service
     * data under that UUID, so packets such as broadcastBeacon's, which carry only service data,
     * are still caught. The scan runs in low-latency, aggressive-match mode until collection ends.
     */
    internal fun btLeScanFlow(vararg filter: UUID): Flow<NearbyDevice> {
        return callbackFlow<NearbyDevice> {
            val bluetoothManager =
                context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    // Expects a running session: the non-null assertion throws inside the callback
                    // if a result arrives after the session UUID is cleared.
                    trySend(NearbyDevice(getSessionUUID()!!, result))
                }
            }

            var filters: MutableList<ScanFilter> = mutableListOf()
            for (uuid in filter) {
                filters.addAll(listOf(
                    // First: using just service uuid scan filter
                    ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid(uuid))
                        .build(),
                    // Second: using service data scan filter
                    ScanFilter.Builder()
                        .setServiceData(ParcelUuid(uuid), byteArrayOf(0, 0, 0, 0), byteArrayOf(0, 0, 0, 0))
                        .build(),
                ))
            }

            bluetoothManager.adapter.bluetoothLeScanner.startScan(filters, ScanSettings.Builder()
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build(), callback)

            awaitClose {
                bluetoothManager.adapter.bluetoothLeScanner.stopScan(callback)
            }
        }
    }

    /**
     * Wraps classic Bluetooth discovery in callbackTimeoutFlow with a 15-second value. The first
     * lambda starts discovery, and every ACTION_FOUND broadcast both emits a BTDevice and calls
     * callback().
     */
    internal fun CoroutineScope.btScanFlow(): Flow<BTDevice> {
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        return callbackTimeoutFlow({
                log("BT START DISCOVERY")

                bluetoothManager.adapter.startDiscovery()
            },
            15.seconds) { callback ->
            val actions = listOf(
                "android.bluetooth.device.action.FOUND",
                "android.bluetooth.adapter.action.DISCOVERY_STARTED",
                "android.bluetooth.adapter.action.DISCOVERY_FINISHED",
            )

            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    when (intent.action) {
                        BluetoothDevice.ACTION_FOUND -> {
                            log("BT FOUND BCAST")
                            // RSSI falls back to Short.MIN_VALUE (-32768) when the broadcast has
                            // no EXTRA_RSSI. Like the other session-tagged flows, this expects a
                            // session UUID to be set.
                            val bluetoothDevice = BTDevice(getSessionUUID()!!, intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)!!, intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE).toInt())

                            trySend(bluetoothDevice)
                            callback()
                        }
                        BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                            log("BT STARTED DISCOVERY")
                        }
                        BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                            log("BT FINISHED DISCOVERY...")
                        }
                    }
                }
            }

            val filter = IntentFilter().apply {
                for (action in actions) {
                    addAction(action)
                }
            }

            log("BT " + (0 until filter.countActions()).joinToString(", ") { i -> filter.getAction(i) })

            context.registerReceiver(receiver, filter)

            awaitClose {
                context.unregisterReceiver(receiver)
            }
        }
    }

    /**
     * Calls startScan once per period and emits whether the system accepted the request; an
     * accepted request lowers requestNewWifiScan. The scan results themselves arrive through the
     * SCAN_RESULTS_AVAILABLE handler in broadcastIntents, not through this flow.
     */
    private fun wifiScanFlow(period: Duration, maxScanWait: Duration): Flow<Boolean>
    {
        return flow {
            while (true) {
                emit(wifiManager.startScan())

                delay(period)
            }
        }.onEach {
            if (!it)
                log("IN WIFI SCAN FAILED")
            else {
                log("IN WIFI SCAN SUCCESS")
                requestNewWifiScan = false
            }
        }.retry {
            // Both branches return true, so every exception restarts the loop. Only
            // ServerCommunicationException adds a wait of one period before the restart.
            if (it !is ServerCommunicationException) {
                true
            }
            else {
                log("WIFI SCAN EXCEPTION, TRYING AGAIN")
                delay(period)
                true
            }
        }
    }

    /**
     * Listens to the GPS provider directly, not the fused provider, with minInterval ms and a 1 m
     * minimum distance on the main looper. Network provider state is only logged. Each Location
     * becomes GpsData for the current session, so a session UUID must be set while this flow runs.
     */
    internal fun gpsLocationFlow(minInterval: Long): Flow<GpsData> {
        return callbackFlow<Location> {
            val locManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            log("REGISTER GPS LOCATION FLOW: gps = ${locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)}, net = ${locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)}")

            val receiver = object: LocationListener {
                override fun onLocationChanged(location: Location) {
                    trySend(location)
                }
            }

            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minInterval, 1f, receiver, Looper.getMainLooper())

            awaitClose {
                log("CLOSE GPS LOCATION FLOW")
                locManager.removeUpdates(receiver)
            }
        }.map {
            GpsData(getSessionUUID()!!, it)
        }
    }

    internal fun gnssStatusFlow(minTime: Long): Flow<List<GnssStatusData>> {
        // Satellite status callbacks are posted to a main-looper Handler and are unregistered
        // together with the placeholder location listener in awaitClose.
        return callbackFlow<GnssStatus> {
            val receiver = object: GnssStatus.Callback() {
                override fun onSatelliteStatusChanged(status: GnssStatus) {
                    trySend(status)
                }
            }

            val locationListener = object: LocationListener {
                override fun onLocationChanged(location: Location) {
                }
            }

            val locManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // Request GPS location updates, even though we don't care about the result, the listener
            // wants it
            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0f, locationListener, Looper.getMainLooper())
            locManager.registerGnssStatusCallback(receiver, Handler(Looper.getMainLooper()))

            awaitClose {
                locManager.unregisterGnssStatusCallback(receiver)
                locManager.removeUpdates(locationListener)
            }
        }.map {
            // Each status becomes one entry per satellite, indexed by position. For example, 9
            // satellites give 9 GnssStatusData items with j = 0..8, each with its own random UUID
            // and all sharing the same receipt time.
            List(it.satelliteCount) { j ->
                GnssStatusData(j, UUID.randomUUID(), System.currentTimeMillis(), it)
            }
        }
    }

    internal fun gnssMeasurementsFlow(minTime: Long): Flow<List<GnssMeasurement>> {
        return callbackFlow<GnssMeasurementsEvent> {
            val receiver = object: GnssMeasurementsEvent.Callback() {
                override fun onGnssMeasurementsReceived(eventArgs: GnssMeasurementsEvent) {
                    trySend(eventArgs)
                }
            }

            val locationListener = object: LocationListener {
                override fun onLocationChanged(location: Location) {
                }
            }

            val locManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // Request GPS location updates, even though we don't care about the result, the listener
            // wants it
            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0f, locationListener, Looper.getMainLooper())
            locManager.registerGnssMeasurementsCallback(receiver, Handler(Looper.getMainLooper()))

            awaitClose {
                locManager.unregisterGnssMeasurementsCallback(receiver)
                locManager.removeUpdates(locationListener)
            }
        }.map {
            // Each event becomes one GnssMeasurement per measurement, all sharing the event, the
            // receipt time and the current session UUID.
            it.measurements.map { measurement ->
                GnssMeasurement(getSessionUUID()!!, System.currentTimeMillis(), it, measurement)
            }
        }
    }

    /**
     * Registers one listener on every given sensor at rate, a microsecond period once start() has
     * passed it through getSensorDelay. Each event is emitted as SensorData. One
     * unregisterListener(callback) in awaitClose detaches the listener from all sensors at once.
     */
    internal fun receiveFlow(rate: Int, vararg toListen: Sensor): Flow<SensorData> {
        return callbackFlow {
            val runId = UUID.randomUUID()

            var callback = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    trySend(SensorData(getSessionUUID()!!, event))
                }

                override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
                }
            }

            registerListeners(callback, rate, *toListen)
            log("$runId WAITING")

            awaitClose {
                sensorManager.unregisterListener(callback)
            }
        }
    }

    /**
     * Open clients keyed by ClientConfig. getClient guards them with synchronized(clients) because
     * the sync flows call it from several IO threads.
     */
    private val clients = mutableMapOf<ClientConfig, GrpcClient>()

    private fun getClient(conf: ClientConfig): GrpcClient {
        log("GET CLIENT: $conf")
        // The check and the creation happen under one lock, so concurrent callers with equal
        // configs receive the same client instead of opening two.
        synchronized(clients) {
            if (!clients.containsKey(conf)) {
                clients[conf] = GrpcClient.open(
                    conf.ingesterTarget,
                    JwtTokenProvider(conf.authTarget, conf.apiKey, conf.deviceId)
                )
            }

            return clients[conf]!!
        }
    }

    internal fun getClient(session: SessionInfo): GrpcClient {
        return getClient(ClientConfig(session))
    }

    // Launches the sync flows for session starts, video uploads and ended sessions, then syncs the sensor batches
    internal suspend fun CoroutineScope.runDataSyncFlows() {
        // runId only tags log lines, so output from one network-triggered run can be told apart
        // from the next. The four launched flows are children of the receiver scope, and the final
        // sensorMemoryFlow.collect() suspends here, so cancelling syncFlowsJob in init stops all
        // of them together.
        val runId = UUID.randomUUID()

        // Session start data
        db.sessionInfoDao()
            .getNullTokens()
            .waitList()
            .flatMapConcat {
                // Each list from waitList is flattened with flatMapConcat, so its rows sync one at
                // a time, in order, and the next list waits until the last row is done.
                it.asFlow()
            }.onEach { sessionInfo ->
                if (!memory.syncMode.cloudEnabled) {
                    return@onEach
                }

                log("$runId DSTART: IN SYNC START SESSION: $sessionInfo")

                val client = getClient(sessionInfo)
                val newSessionId = client.syncStartSession(sessionInfo, wifiManager, context)

                // Update this session with the session id from the server
                db.sessionInfoDao().update(sessionInfo.copy(token = newSessionId.sessionId))

                log("$runId DSTART: IN SERVICE RECEIVER: BEFORE NEW SESSION ID: $newSessionId")

                // Only a running SDK adopts the new id as sessionTokenId and notifies the app.
                // When stopped, the token is still stored in the row, but nothing is reported.
                if (this@WeltalinSdk.isStarted()) {
                    this@WeltalinSdk.sessionTokenId = newSessionId.sessionId

                    getOnCurrentSessionIdRetreived()?.invoke(newSessionId.sessionId)
                }
            }.catch { e ->
                log("$runId ERROR SYNCING SESSION OR SENSOR DATA", e)

                // Rethrowing after the log lets retryConsecutiveWithStepBackoffDelay restart the
                // whole chain, which re-reads the DAO and retries rows that still have no token.
                throw e
            }.retryConsecutiveWithStepBackoffDelay()
            .launchIn(this)

        // Video upload data
        db.videoUploadDao()
            .getAll()
            .waitList()
            .flatMapConcat {
                it.asFlow()
            }.onEach {
                syncVideo(it)

                // markSynced runs only when syncVideo returns without throwing. A failed upload
                // rethrows, and the exponential-backoff retry restarts from the DAO's current
                // list.
                db.videoUploadDao().markSynced(it)
            }.catch { e ->
                throw e
            }.retryConsecutiveWithExponentialBackoffDelay()
            .launchIn(this)

        // Ended sessions
        db.sessionInfoDao()
            .getEndedSessionsFlow()
            .waitList()
            .flatMapConcat {
                it.asFlow()
            }.onEach {
                // Rows whose batches are still pending return without changes, so the same session
                // comes back on a later emission until its batches are gone.
                endFinishedSession(it)
            }.catch { e ->
                log("$runId ERROR SYNCING END SESSION DATA", e)

                throw e
            }.retryConsecutiveWithExponentialBackoffDelay()
            .launchIn(this)

        // Sensor data
        sensorMemoryFlow
            .collect()
    }

    /**
     * A null uuid creates a new session and inserts its Room row. A non-null uuid resumes an
     * existing session, so only the in-memory and preference state is rebuilt. The RunningSession
     * is persisted before sessionUUID is published, so every flow that tags data with
     * getSessionUUID() sees a session whose settings are already saved.
     */
    private suspend fun startNewSessionInline (
        uuid: String?,
        rate: Int,
        calibrated: Boolean,
        wakeup: Boolean,
        recordVideo: Boolean,
        recordArcore: Boolean,
        deviceID: String,
        locationID: String,
        apiKey: String,
        authTarget: String,
        ingesterTarget: String,
        streamerTarget: String,
        collectBluetooth: Boolean) {
        // UUID.fromString throws IllegalArgumentException for a malformed string, which ends
        // runJob before any session state is set.
        val sessionUUID = when (uuid) {
            null -> UUID.randomUUID()
            else -> UUID.fromString(uuid)
        }

        log("SESSION: $sessionUUID")

        val prefs = context
            .getSharedPreferences(SDK_PREFS, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        this@WeltalinSdk.runningSession = RunningSession(
            sessionUUID.toString(),
            apiKey,
            deviceID,
            locationID,
            authTarget,
            ingesterTarget,
            streamerTarget,
            rate,
            calibrated,
            wakeup,
            recordVideo,
            recordArcore,
            collectBluetooth = collectBluetooth
        )
        editor.putString(RUNNING_SESSION, Gson().toJson(this@WeltalinSdk.runningSession))
        // commit() writes synchronously; that is acceptable because this code always runs inside
        // runJob on the IO dispatcher.
        editor.commit()

        this@WeltalinSdk.sessionUUID = sessionUUID
        // BatchMemory is given the same id as a string, so buffered data and this instance agree
        // on the current session.
        memory.currentSessionID = sessionUUID.toString()

        if (uuid == null) {
            // Need to put current session in db, will be read back on restart via app crash
            log("DSTART: IN SESSION INSERT")

            // The row stores getSensorDelay(rate), e.g. SENSOR_DELAY_GAME becomes 20000, while
            // RunningSession keeps the rate that was passed in. No token is passed;
            // runDataSyncFlows later writes the server's session id into it.
            db.sessionInfoDao()
                .insert(SessionInfo(
                    sessionUUID,
                    getSensorDelay(rate),
                    calibrated,
                    wakeup,
                    locationID,
                    ingesterTarget,
                    authTarget,
                    streamerTarget,
                    apiKey,
                    deviceID,
                    recordVideo,
                    recordArcore
                ))
        }
    }

    fun getOnSessionStart(): (() -> Unit)? {
        return onSessionStart
    }

    fun setOnSessionStart(onSessionStart: (() -> Unit)?) {
        this.onSessionStart = onSessionStart
    }

    /**
     * Synchronized on the instance, the same monitor stop() holds while it clears sessionUUID and
     * sessionTokenId together.
     */
    @Synchronized
    fun getSessionUUID(): UUID? {
        return sessionUUID
    }


    @Synchronized
    fun getSessionTokenId(): String? {
        return sessionTokenId
    }

    /**
     * Snapshots the session, the job and the UUID on the caller's thread, then tears down on
     * ioScope. The teardown clears the persisted RUNNING_SESSION, cancels and awaits runJob,
     * stamps the end time, clears BatchMemory and the Por history, releases the wakelock and runs
     * cleanup(). With restart, a fresh session starts with the same settings; otherwise
     * onSessionStop receives the UUID, token and device id. isStarted is cleared here only without
     * restart, so start() stays blocked until the background restart resets it.
     */
    fun stop(restart: Boolean = false) {
        if (!isStarted) {
            return
        }

        log("IN SERVICE RECEIVER: STOP")

        val stoppedSession = this.runningSession
        val stoppedJob = runJob
        val stoppedUUID = getSessionUUID()

        ioScope.launch(Dispatchers.IO) {
            val editor = context
                .getSharedPreferences(SDK_PREFS, Context.MODE_PRIVATE)
                .edit()
            editor.putString(RUNNING_SESSION, null)
            editor.commit()

            // Stop run job
            stoppedJob?.let { it.cancelAndJoin() }
            lastWifiScanTimestamp = -1L

            log("IN SERVICE RECEIVER: AFTER CANCEL JOIN")

            // stoppedUUID is normally set. If it was null at call time, the live UUID is used only
            // while runJob is still the job being stopped, so a session started in the meantime is
            // not marked ended.
            val uuid = stoppedUUID ?: if (runJob === stoppedJob) getSessionUUID() else null
            markSessionEnd(
                uuid.toString()
            )


            val tokenID = getSessionTokenId()
            val deviceID = stoppedSession?.deviceId

            // The ids are cleared only if they still belong to the stopped session, so a session
            // started meanwhile keeps its own UUID and token.
            synchronized(this@WeltalinSdk) {
                if (sessionUUID == uuid) {
                    sessionUUID = null
                    sessionTokenId = null
                }
            }

            memory.clearAll()
            synchronized(porHistory) { porHistory.clear() }

            try {
                log("WAKELOCK RELEASE")
                wakelock?.release()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    wakelock?.setStateListener(context.mainExecutor, null)
                }
            }
            catch(e: Exception) {
                e.printStackTrace()
            }

            // Attempt to clean up old data from last known sessions (data has already been synced)
            cleanup()

            // isStarted is reset just before the call so that start()'s early-return guard lets it
            // through. A null uuid makes start() create a new session row, and a null por means no
            // Por is sent again.
            if (restart && stoppedSession != null) {
                isStarted = false
                start(
                    null,
                    stoppedSession.apiKey,
                    stoppedSession.deviceId,
                    stoppedSession.locationId,
                    stoppedSession.authTarget,
                    stoppedSession.ingesterTarget,
                    stoppedSession.streamerTarget,
                    stoppedSession.rate,
                    stoppedSession.calibrated,
                    stoppedSession.wakeup,
                    stoppedSession.recordVideo,
                    stoppedSession.recordArcore,
                    null,
                    stoppedSession.collectBluetooth
                )
            } else {
                getOnSessionStop()?.invoke(uuid, tokenID, deviceID)
            }
        }

        if (!restart) {
            isStarted = false
            this@WeltalinSdk.runningSession = null
            log("IN SERVICE RECEIVER: BEFORE ON SESSION STOP")
        }
    }

    /**
     * Called for each ended session by runDataSyncFlows. A session that never received a server
     * token is marked synced and its batches are deleted. Otherwise the end request is sent only
     * once no batches remain, and the row is marked synced and cleared only when the server
     * reports the request consumed. An unconsumed reply returns early, leaving the row for the
     * next pass.
     */
    internal suspend fun endFinishedSession(toComplete: SessionInfo) {
        log("IN END FINISHED SESSION: ${toComplete}")

        if (toComplete.token == null) {
            log("DSTART: SESSION TOKEN NULL, JUST DELETING DATA")
            db.sessionInfoDao().markSynced(toComplete)

            deleteDataFromSession(toComplete.uuid)
            return
        }

        val numBatches = db.batchesDao().getNumBatchesForSession(toComplete.uuid)

        // Remaining batches mean sensor sync isn't finished. For example, 3 pending batches defer
        // the end request to a later emission.
        if (numBatches != 0) {
            return
        }

        log("DSTART: SESSION EMPTY, SENDING END REQUEST")
        val client = getClient(toComplete)

        client.syncEndSession(sessionEndRequest {
            sessionId = toComplete.token
            if (toComplete.locationID.isNotBlank()) {
                locationId = toComplete.locationID
            }
        }).let {
            if (!it.consumed) {
                return
            }

            log("DSTART: SESSION MARK SYNCED")
            // sessionAlreadyEnded is only logged; the row is marked synced either way.
            if (it.sessionAlreadyEnded) {
                log("SESSION ALREADY ENDED: (${it.reason})")
            }

            db.sessionInfoDao().markSynced(toComplete)
        }

        deleteDataFromSession(toComplete.uuid)
    }

    /**
     * Raised by the scan-results handler after each delivery and lowered by wifiScanFlow when
     * startScan is accepted.
     */
    private var requestNewWifiScan = false

    /**
     * Every Por passed to sendPor since the last stop(). All access synchronizes on the list
     * itself.
     */
    private val porHistory = mutableListOf<Por>()

    internal val lastSyncTs = mutableMapOf<String, Long>()

    private var syncJob: Job? = null
    /**
     * Runs at the end of each stop(). The when checks defunct first, so a defunct session is
     * cleared even if it has ended and has a token. Sessions without an endTime are skipped, and
     * ended sessions that have a token are left for endFinishedSession.
     */
    private suspend fun cleanup() {
        db.sessionInfoDao().all().forEach {
            when {
                // Defunct sessions are always deleted. Ended sessions without a server token are
                // deleted only when no batches remain.
                it.defunct -> {
                    deleteDataFromSession(it.uuid)
                    log("DSTART: IN CLEANUP DEFUNCT")
                    db.sessionInfoDao().markSynced(it)
                }
                it.endTime != null -> {
                    val numBatches = db.batchesDao().getNumBatchesForSession(it.uuid)
                    if (numBatches == 0 && it.token == null) {
                        deleteDataFromSession(it.uuid)
                        log("DSTART: IN CLEANUP EMPTY")
                        db.sessionInfoDao().markSynced(it)
                    }
                }
            }
        }
    }


    /**
     * Stamps endTime with the current time on the matching row. A uuid with no matching row is
     * ignored.
     */
    private suspend fun markSessionEnd(uuid: String) {
        val dao = db.sessionInfoDao()
        dao.getByUUID(uuid)?.let {
            log("DSTART: IN MARK SESSION END: ${it.uuid}")

            val now = System.currentTimeMillis()
            dao.update(it.copy(endTime = now))
        }
    }

    /**
     * Marks the token's session defunct and deletes its batches. If that session is the one
     * running now, stop(true) restarts recording under a new UUID with the same settings.
     * getSessionForToken is used as non-null here, so the token must belong to a stored session.
     */
    internal suspend fun markSessionDefunct(token: String) {
        log("DSTART: IN MARK SESSION DEFUNCT")
        val session = db.sessionInfoDao().getSessionForToken(token)

        db.sessionInfoDao().update(session.copy(defunct = true))

        deleteDataFromSession(session.uuid)

        if (session.uuid == sessionUUID.toString() && sessionUUID != null) {
            // Indicates that the defunct job is the one currently running
            log("DSTART: IN RESTART SESSION")
            stop(true)
        }
    }

    /**
     * Deletes only batch rows. The SessionInfo row stays, and its callers mark it synced
     * themselves.
     */
    private suspend fun deleteDataFromSession(sessionUUID: String) {
        db.batchesDao().deleteAllOfSession(sessionUUID)
    }

    // Syncs the stored sensor batches and marks each synced batch
    private val sensorMemoryFlow: Flow<BatchInfo>
        get() {
            val runId = UUID.randomUUID()

            return db.batchesDao().getAllBatchInfo()
                .waitList()
                .flatMapConcat {
                    it.asFlow()
                }
                .onEach {
                    log("$runId IN SENSOR MEM ${it}")
                    // A new BatchSyncHandler is built and invoked for each batch. The row is
                    // marked synced only in the onEach placed after the retry, so a batch whose
                    // handler throws is never marked and is offered again when the flow restarts.
                    BatchSyncHandler(runId, this@WeltalinSdk)(it)
                }.catch { e ->
                    if (e is IOException) {
                        log("ERROR SYNCING SENSOR DATA (IO EXCEPTION DOWN)", e)
                        throw e
                    }
                    else {
                        log("SENSOR SYNC DATA EXCEPTION LOOP")

                        log("ERROR SYNCING SENSOR DATA", e)

                        throw e
                    }
                }.retryConsecutiveWithExponentialBackoffDelay()
                .onEach {
                    db.batchesDao().markSynced(it.batch)
                }
        }

    /**
     * Kotlin picks the most specific overload. Any? goes through toJsonElement and then JSON
     * encoding, a String map is JSON-encoded directly, a Boolean is stored as "true" or "false",
     * and a String is stored unchanged. All overloads write nothing when no session UUID is set,
     * and the default timestamp is taken at call time.
     */
    private suspend inline fun writeMemExtra(type: String, value: Any?, timestamp: Long = System.currentTimeMillis()) {
        getSessionUUID()?.let {
            memory.extras.put(Extras(it, type, Json.encodeToString(toJsonElement(value)), timestamp))
        }
    }

    private suspend inline fun writeMemExtra(type: String, value: Map<String, String>, timestamp: Long = System.currentTimeMillis()) {
        getSessionUUID()?.let {
            memory.extras.put(Extras(it, type, Json.encodeToString(value), timestamp))
        }
    }

    private suspend inline fun writeMemExtra(type: String, value: Boolean, timestamp: Long = System.currentTimeMillis()) {
        getSessionUUID()?.let {
            memory.extras.put(Extras(it, type, if (value) "true" else "false", timestamp))
        }
    }

    private suspend inline fun writeMemExtra(type: String, value: String, timestamp: Long = System.currentTimeMillis()) {
        getSessionUUID()?.let {
            memory.extras.put(Extras(it, type, value, timestamp))
        }
    }

    /**
     * Inserts a MediaStore entry under Downloads named deviceId-token-arcore.mp4 and copies the
     * file into it in "wt" (write and truncate) mode. RELATIVE_PATH needs API 29, and a null
     * insert uri skips the copy without an error.
     */
    private suspend fun writeVideoToDownloads(file: File, session: SessionInfo) {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "${session.deviceId}-${session.token}-arcore.mp4")
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)

        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Files.getContentUri("external"), values)
        if (uri != null) {
            resolver.openOutputStream(uri, "wt")?.use { stream ->
                file.inputStream().use { input -> input.copyTo(stream) }
            }
        }
    }

    /**
     * Returns without uploading when S3.getConf has no settings for the upload's env. Otherwise it
     * totals the bytes still to send, reports status 0, runs syncVideoUploads on the IO
     * dispatcher, and on failure reports status 3 and rethrows so that runDataSyncFlows retries.
     */
    private suspend fun syncVideo(uploadInfo: VideoUpload) {
        val config = S3.getConf(uploadInfo.env)
        if (config == null) {
            log("Unable to upload video, cannot get S3 credentials for environment!")
            return
        }
        else {
            val client = S3.getClient(config.creds)

            val metaFile = File(uploadInfo.metapath)
            val imgDir = uploadInfo.imgspath?.let { File(it) }
            // Images whose names already contain "uploaded" were sent in an earlier attempt and
            // renamed, so a retry skips them. A null imgspath gives an empty list, and only the
            // metadata file is sent.
            val imgFiles = imgDir
                ?.listFiles { pathName -> !pathName.name.contains("uploaded") }
                ?.toList()
                // List of path names
                ?: listOf()

            var imgBytes = 0L
            for (file in imgFiles) {
                imgBytes += file.length()
            }

            // Example: a 2,000-byte metadata file plus three 50,000-byte frames gives totalBytes =
            // 152,000, the denominator of every progress report.
            val totalBytes = metaFile.length() + imgBytes

            // Status 0: upload started
            onVideoUploadStatus?.invoke(0, 0, totalBytes, uploadInfo.token)

            try {
                withContext(Dispatchers.IO) {
                    syncVideoUploads(
                        imgs = imgFiles,
                        client = client,
                        sdk =  this@WeltalinSdk,
                        totalLen = totalBytes,
                        uploadInfo = uploadInfo,
                        metafile = metaFile,
                        s3conf = config,
                        uploadPos = kotlin.jvm.internal.Ref.LongRef(),
                    )
                }
            } catch (e: Exception) {
                log("Video upload interrupted", e)
                // Status 3: upload failed
                onVideoUploadStatus?.invoke(3, -1, -1, uploadInfo.token)
                throw e
            }
        }
    }


    private var runJob: Job? = null
    /**
     * Runs once per instance. collectLatest cancels the previous block on each network status, and
     * the block cancels and awaits the old sync job before launching a new one, so at most one set
     * of sync flows runs at a time. They are launched in syncJob's scope, so cancelling syncJob
     * stops them too. The log line after collectLatest is reached only if networkStatus completes.
     */
    init {
        syncJob = ioScope.launch(Dispatchers.IO) {
            var syncFlowsJob: Job? = null

            // Restart the sync flows whenever the network status changes
            networkStatusTracker.networkStatus.collectLatest {
                syncFlowsJob?.cancelAndJoin()
                syncFlowsJob = launch { runDataSyncFlows() }
            }

            log("AFTER INIT SCOPE LAUNCH")
        }
    }

    fun destroy() {
        if (isStarted)
            stop()

        syncJob?.let { it.cancel() }
    }

    /**
     * Looks up six sensor types. With wakeup, each lookup prefers the wake-up variant and falls
     * back to the non-wake-up one. Types missing on the device are dropped, so the array can be
     * shorter, e.g. five entries on a device without a barometer. calibrated=false throws before
     * any lookup.
     */
    internal fun getInertialSensors(calibrated: Boolean, wakeup: Boolean): Array<Sensor> {
        if (!calibrated)
            throw RuntimeException("Uncalibrated sensors not allowed!")

        return (listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD) +
                listOf(Sensor.TYPE_PRESSURE, Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_STEP_DETECTOR))
            .mapNotNull { type ->
                if (wakeup) {
                    sensorManager.getDefaultSensor(type, true)
                        ?: sensorManager.getDefaultSensor(type, false)
                } else {
                    sensorManager.getDefaultSensor(type)
                }
            }.toTypedArray()
    }

    internal fun registerListeners(
        receiver: SensorEventListener,
        rate: Int,
        vararg toRegister: Sensor
    ) {
        // The same listener is registered for every sensor, which is what lets receiveFlow remove
        // them all with one unregisterListener call. The latency argument lets the hardware batch
        // events before delivering them.
        for (s in toRegister) {
            // Max report latency of 50 ms
            sensorManager.registerListener(
                receiver,
                s,
                rate,
                50 * 1000,
            )
        }
    }

    fun getRunningSession() = runningSession

    fun setRunningSession(runningSession: RunningSession?) {
        this.runningSession = runningSession
    }

    public fun getOnAndroidLocation() = onAndroidLocation
    public fun setOnAndroidLocation(onAndroidLocation: ((List<LocationData>) -> Unit)?) {
        this.onAndroidLocation = onAndroidLocation
    }

    /**
     * Updates the live BatchMemory mode and persists the enum's ordinal with apply(), which writes
     * asynchronously. Reordering SyncMode's constants would change what stored ordinals mean.
     */
    public fun setSyncMode(syncMode: SyncMode) {
        memory.syncMode = syncMode
        val prefs = context
            .getSharedPreferences(SDK_PREFS, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt(SYNC_MODE, syncMode.ordinal)
        editor.apply()
    }

    /**
     * Installs onSetPor for as long as the flow is collected. Every Por sent while a session runs
     * is emitted with the session UUID and one timestamp shared by the whole sendPor call, e.g.
     * three Pors give three items with the same time. A second collector replaces the hook, and
     * either one closing sets it to null.
     */
    internal fun receivePorFlow(): Flow<SessionTimestampData<Por>> {
        return callbackFlow<SessionTimestampData<Por>> {
            onSetPor = {
                val sessionUUID = getSessionUUID()

                if (sessionUUID != null) {
                    val now = System.currentTimeMillis()

                    it.forEach {
                        trySend(SessionTimestampData(sessionUUID.toString(), now, it))
                    }
                }
            }

            awaitClose { onSetPor = null }
        }
    }

    /**
     * Same hook pattern as receivePorFlow: events reach a collector only while onARCoreData is
     * installed, and closing clears it for every collector.
     */
    internal fun receiveARCoreFlow(): Flow<ARCoreEvent> = callbackFlow<ARCoreEvent> {
        onARCoreData = {
            trySend(it)
        }

        awaitClose {
            onARCoreData = null
        }
    }

    /**
     * Returns at once if already started. Otherwise it marks the SDK started and launches runJob,
     * which sets up the session, sends the optional initial Por, and then routes each inertial
     * sensor event to SensorRouter as a one-item list until stop() cancels the job.
     */
    public fun start (
        uuid: String?,
        apiKey: String,
        deviceID: String,
        locationID: String,
        authTarget: String,
        ingesterTarget: String,
        streamerTarget: String,
        rate: Int,
        calibrated: Boolean,
        wakeup: Boolean,
        recordVideo: Boolean,
        recordArcore: Boolean,
        por: Por?,
        collectBluetooth: Boolean,
    ): Unit {
        if (isStarted) {
            return
        }

        log("IN SERVICE RECEIVER: START")

        isStarted = true


        runJob = ioScope.launch(Dispatchers.IO) {
            startNewSessionInline(
                uuid,
                rate,
                calibrated,
                wakeup,
                recordVideo,
                recordArcore,
                deviceID,
                locationID,
                apiKey,
                authTarget,
                ingesterTarget,
                streamerTarget,
                collectBluetooth,
            )

            por?.let {
                // Sent after startNewSessionInline, so the session UUID is already set. It always
                // lands in porHistory but is emitted only if receivePorFlow is being collected.
                sendPor(listOf(it))
            }

            // The session's inertial sensors feed the batch memory until stop cancels runJob.
            receiveFlow(getSensorDelay(rate), *getInertialSensors(calibrated, wakeup)).collect { SensorRouter(this@WeltalinSdk)(listOf(it)) }
        }
    }

    public fun start (args: SdkArgs) {
        this.start (
            args.uuid,
            args.apiKey,
            args.deviceId,
            args.locationId,
            args.authTarget,
            args.ingesterTarget,
            args.streamerTarget,
            args.sensorRate,
            args.sensorCalibrated,
            args.sensorWakeup,
            args.recordVideo,
            args.recordArcore,
            args.por,
            args.collectBluetooth
        )
    }

    /**
     * Records the list in porHistory first, then forwards it to receivePorFlow's hook when a
     * collector is active.
     */
    fun sendPor(pors: List<Por>) {
        synchronized(porHistory) { porHistory.addAll(pors) }

        onSetPor?.invoke(pors)
    }

    fun setOnVideoUploadStatus(onVideoUploadStatus: ((Int, Long, Long, String) -> Unit)?) {
        this.onVideoUploadStatus = onVideoUploadStatus
    }
}
