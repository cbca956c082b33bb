/*
 * Runs the SDK inside an Android foreground service. onCreate builds a WeltalinSdk with the stored
 * sync mode, points its callbacks at service methods, and watches the batches table so that
 * batchCount and batchTotal stay current. onStartCommand handles intents that start or stop a
 * session or a trajectory replay, and moves the service into and out of the foreground. Bound
 * clients use the AIDL binder to query state, register callbacks and push data. Each state change
 * goes through broadcastCallback to registered clients and, when one is set, to RemoteControl.
 * Streamed and mock replays share one predictionJob. The service removes its notification and
 * stops itself once it is foreground, not persisting, has no queued batches and has no running
 * session.
 */
package org.weltalin.android_sdk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import org.weltalin.android_sdk.data.LocationData
import org.weltalin.android_sdk.data.MockTrajectoryPoint
import org.weltalin.android_sdk.data.TrajectoryPoint
import org.weltalin.android_sdk.data.toTrajectoryPoint
import org.weltalin.android_sdk.db.KeyInfo
import org.weltalin.android_sdk.db.VideoUpload
import org.weltalin.android_sdk.util.LogUploadStatus
import org.weltalin.android_sdk.util.Logger
import org.weltalin.android_sdk.util.TrajectoryStatus
import org.weltalin.android_sdk.util.Utils
import org.weltalin.android_sdk.util.log
import org.weltalin.android_sdk.util.logd
import org.weltalin.android_sdk.util.logi
import org.weltalin.android_sdk.util.logv
import org.weltalin.android_sdk.util.logw
import org.weltalin.android_sdk.util.sendLogs
import org.weltalin.android_sdk.util.trajectoryStreamFlow

/**
 * Foreground service that owns the WeltalinSdk instance, reports its state to bound clients and to
 * an optional RemoteControl, and can replay predicted or mock trajectories as forwarded locations.
 */
@OptIn(ExperimentalSerializationApi::class)
class WeltalinService : LifecycleService(), RemoteCallback {
    /**
     * Assigned in onCreate, which Android runs before onStartCommand or onBind, so the binder and
     * the intent handlers can read it; onDestroy calls destroy on it.
     */
    private lateinit var weltalin: WeltalinSdk
    /**
     * Clients registered through the binder. RemoteCallbackList drops entries whose process has
     * died, and it may only be iterated between beginBroadcast and finishBroadcast, which
     * broadcastCallback does.
     */
    private val mCallbacks = RemoteCallbackList<IWeltalinServiceCallback>()
    /**
     * Set from the batches flow in onCreate. A batchCount above 0 makes getState report Syncing
     * and keeps getShouldEnterIdle false.
     */
    private var batchCount = 0
    private var batchTotal = 0
    /**
     * persistService, forwardPredictions and disableForwardAndroidLocations are overwritten by
     * every onStartCommand call. An intent without the extra, or a null intent, resets each of
     * them to false.
     */
    private var persistService = false
    /**
     * Set to true right after each startForeground call in this class and cleared only by
     * enterIdle, so the idle check passes only while the service is foreground.
     */
    private var isForeground = false
    private var forwardPredictions = false
    private var disableForwardAndroidLocations = false
    private var remoteControl: RemoteControl? = null
    /**
     * Holds the single current replay, either a streamed trajectory or a mock one. The track
     * actions refuse to launch a second replay while this one is active, and onSessionStop cancels
     * it.
     */
    private var predictionJob: Job? = null
    private var sessionCallbacksListener: SessionCallbacks? = null

    /**
     * Channel for the foreground notification. It is registered only when the incoming intent
     * carries no notification of its own.
     */
    private val mChannel = NotificationChannel(
        CHANNEL_ID,
        "sensor_chan",
        NotificationManager.IMPORTANCE_HIGH
    ).also {
        it.description = "some channel"
    }

    /**
     * Low-importance channel for per-upload video notifications. It is registered when an upload
     * reports status 0.
     */
    private val uploadChannel = NotificationChannel(
        UPLOAD_CHANNEL_ID,
        "upload_chan",
        NotificationManager.IMPORTANCE_LOW
    ).also { it.description = "upload channel" }


    /**
     * Installed as the SDK's error handler. The error message reaches RemoteControl through
     * serviceCallbackState, and the error then goes to the session listener if one is set.
     */
    fun onError(e: Throwable) {
        log("IN SERVICE ON ERROR")
        e.printStackTrace()
        serviceCallbackState(e)
        sessionCallbacksListener?.onSessionError(e)
    }

    /**
     * Synchronized because callers include binder threads and lifecycleScope coroutines, and
     * RemoteCallbackList throws if beginBroadcast is called again before finishBroadcast.
     */
    @Synchronized
    private fun broadcastCallback(block: IWeltalinServiceCallback.() -> Unit) {
        val n = mCallbacks.beginBroadcast()

        // Walks from the last item to the first. A RemoteException from one dead client is logged
        // and does not stop delivery to the remaining clients.
        for (i in n - 1 downTo 0) {
            try {
                mCallbacks.getBroadcastItem(i).block()
            } catch (e: RemoteException) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                e.printStackTrace()
            }
        }

        mCallbacks.finishBroadcast()
    }

    /**
     * AIDL stub returned from onBind. Its methods run on binder threads and read and write the
     * same service fields as the main thread.
     */
    private val binder = object : IWeltalinService.Stub() {
        override fun enableRemoteControl(deviceId: String?) {
            logd("IN ACTION START REMOTE")
            checkNotNull(deviceId) { "Remote device ID is null" }
            // Calling again with the same device ID keeps the existing RemoteControl. A different
            // ID closes the old one and builds a new one seeded with the running flag and the
            // session token parsed as an integer ("42" gives 42, "abc" gives null).
            if (remoteControl != null && remoteControl?.deviceId == deviceId) {
                logw("Remote control already started for device $deviceId")
                return
            }

            remoteControl?.close()

            remoteControl = RemoteControl(
                this@WeltalinService,
                deviceId,
                RemoteControlStatus(
                    weltalin.isStarted, weltalin.sessionTokenId?.toIntOrNull(), null
                ),
                this@WeltalinService
            ).also{it.listen()}
        }

        override fun disableRemoteControl() {
            logd("IN ACTOP STOP REMOTE")
            remoteControl?.close()
            remoteControl = null
        }

        override fun sendPor(pors: List<Por>?) {
            // Only the first Por's point is logged. The whole list is passed to the SDK, and a
            // null list is ignored.
            val por = pors?.firstOrNull()
            val point = por?.point
            logd("SENDPOR: $point")
            if (pors != null) {
                weltalin.sendPor(pors)
            }

        }

        override fun isSessionRunning(): Boolean {
            return weltalin.isStarted
        }

        override fun videoReady(
            uuid: String?,
            token: String?,
            env: String?,
            deviceId: String?,
            filename: String?,
            metafile: String?,
            imgsdir: String?
        ) {
            logv("VIDSTAT: IN SERVICE VID READY")
            // imgsdir may be null and is stored as it is. If any other argument is null, nothing
            // is recorded. The insert runs in a lifecycleScope coroutine, so this call returns
            // before the row exists.
            if (uuid != null && token != null && deviceId != null && filename != null && env != null && metafile != null) {
                lifecycleScope.launch {
                    logd("VIDSTAT: IN VIDEO INSERT")
                    val dao = WeltalinSdk.getDb(this@WeltalinService).videoUploadDao()

                    dao.insert(
                        VideoUpload(
                            uuid = uuid,
                            token = token,
                            env = env,
                            deviceId = deviceId,
                            filepath = filename,
                            metapath = metafile,
                            imgspath = imgsdir,
                        )
                    )
                }
            }
        }

        override fun getPorHistory(): List<Por>? {
            return weltalin.getPorHistory()
        }

        override fun getServiceState(): ServiceState {
            return getState()
        }

        override fun getCurrentSessionId(): String? {
            return weltalin.sessionTokenId
        }

        override fun unregisterCallback(cb: IWeltalinServiceCallback?) {
            // Null callbacks are ignored here and in registerCallback.
            if (cb != null) mCallbacks.unregister(cb)
        }

        override fun registerCallback(cb: IWeltalinServiceCallback?) {
            if (cb != null) mCallbacks.register(cb)
        }

        override fun sendARCoreData(
            ts: Long,
            tx: Float,
            ty: Float,
            tz: Float,
            qw: Float,
            qx: Float,
            qy: Float,
            qz: Float
        ) {
            // The AIDL parameter order puts qw before qx, unlike the event, so every field is
            // passed by name.
            weltalin.sendARCoreData(
                ARCoreEvent(
                    ts = ts,
                    tx = tx,
                    ty = ty,
                    tz = tz,
                    qx = qx,
                    qy = qy,
                    qz = qz,
                    qw = qw,
                )
            )
        }
    }

    /**
     * Removes the notification and reports the new state to clients while the service is still
     * alive, then stops. Callers invoke it only after getShouldEnterIdle returns true.
     */
    private fun enterIdle() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        isForeground = false
        serviceCallbackState()
        stopSelf()
    }

    override fun onCreate() {
        super.onCreate()

        Logger.instance?.setId(Utils.getAndroidId(this@WeltalinService))
        logd("WELTALIN-SDK: IN SERVICE ON CREATE")

        // The sync mode is restored from its stored ordinal, with Cloud as the default. The
        // ordinal indexes SyncMode.entries, so the saved value depends on the enum's declaration
        // order.
        val prefs = getSharedPreferences("sdk_prefs", MODE_PRIVATE)
        val syncModeOrdinal = prefs.getInt("sync_mode", SyncMode.Cloud.ordinal)
        val syncMode = SyncMode.entries[syncModeOrdinal]
        // Each SDK event is routed to a service method that broadcasts it, so clients hear only
        // what this class forwards.
        weltalin = WeltalinSdk(this, syncMode).apply {
            this.onError = ::onError
            this.onSessionStart = ::onSessionStart
            this.onSessionStop = ::onSessionStop
            this.onCurrentSessionIdRetreived = ::onCurrentSessionIdRetreived
            this.onVideoUploadStatus = ::onArcoreVideoUploadStatus
            this.onAndroidLocation = ::onAndroidLocation
        }

        val db = WeltalinSdk.getDb(this)
        // getCount emits whenever the count changes. Each emission rereads the total item count,
        // pushes both numbers out, and idles the service once the queue drains. For example, a
        // count going from 3 to 0, with no session running, persist off and the service
        // foreground, triggers enterIdle.
        db.batchesDao()
            .getCount()
            .onEach {
                batchCount = it
                batchTotal = db
                    .batchesDao()
                    .getTotalItems()
                serviceDbUpdate(batchCount, batchTotal)
                if (getShouldEnterIdle()) {
                    enterIdle()
                }
            }.launchIn(lifecycleScope)

    }

    /**
     * True only when the service is foreground, not persisting, has no queued batches and has no
     * running session.
     */
    private fun getShouldEnterIdle() =
        !persistService && isForeground && batchCount == 0 && !weltalin.isStarted

    /**
     * Android locations are forwarded only when forwarding is on and not disabled, and only if the
     * last prediction is older than the threshold. For example, a prediction 12000 ms ago is more
     * than 10000, so the batch is pushed; one 4000 ms ago drops it. Because
     * lastPredictedLocationTS starts at -1, every batch passes the gap check before the first
     * prediction.
     */
    fun onAndroidLocation(locs: List<LocationData>){
        if(forwardPredictions && !disableForwardAndroidLocations) {
            log("IN ON ANDROID LOCATION")
            val l = System.currentTimeMillis() - lastPredictedLocationTS
            if(l > THRESHOLD_LAST_PREDICTED_LOC_MILLIS){
                logw("PUSHING ANDROID FORWARD LOCATION ($l > $THRESHOLD_LAST_PREDICTED_LOC_MILLIS)")
                broadcastCallback { for(loc in locs){ receiveLocation(ForwardLocation.fromAndroid(loc))}}
            }
        }
    }

    /**
     * Every status is broadcast to clients, but status 4 stops there. Other statuses update one
     * notification per upload, tagged with localSessionId, so concurrent uploads get separate
     * entries that share one ID.
     */
    fun onArcoreVideoUploadStatus(
        @IWeltalinServiceCallback.VideoUploadStatus status: Int,
        bytesUploaded: Long,
        bytesTotal: Long,
        localSessionId: String
    ) {
        broadcastCallback {
            videoUploadProgress(status, bytesUploaded, bytesTotal)
        }

        if (status == 4) return

        val nM = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (status == 0) {
            // The upload channel is registered on a status 0 report. Registering a channel that
            // already exists does not create a duplicate.
            nM.createNotificationChannel(uploadChannel)
        }

        nM.notify(
            localSessionId,
            UPLOAD_NOTIFICATION_ID,
            defaultVideoUploadNotification(status, bytesUploaded, bytesTotal, localSessionId)
        )
    }

    private fun defaultVideoUploadNotification(
        @IWeltalinServiceCallback.VideoUploadStatus status: Int,
        bytesUploaded: Long,
        bytesTotal: Long,
        localSessionId: String
    ): Notification {
        // Statuses 0 and 1 keep the notification ongoing so the user cannot swipe it away.
        // Statuses 2 and 3 make it dismissable.
        val isOngoing = listOf(0, 1).contains(status)
        return Notification.Builder(this, UPLOAD_CHANNEL_ID)
            .setOngoing(isOngoing)
            .setGroup("WeltalinVideoUpload")
            .setContentTitle("Video upload: $localSessionId")
            .setSmallIcon(R.drawable.baseline_local_movies_24)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    resources,
                    R.drawable.baseline_local_movies_24
                )
            ).also {
                when (status) {
                    0 -> it.setContentText("Starting...")
                    1 -> {
                        // The percentage is rounded from bytes: 1500 of 4000 bytes gives 37.5,
                        // which rounds to 38. A zero or negative total shows 0%.
                        val percent = if (bytesTotal > 0) ((bytesUploaded.toDouble() / bytesTotal) * 100).roundToInt() else 0
                        it.setContentText("$percent%")
                            .setProgress(100, percent, false)
                    }

                    2 -> it.setContentText("Complete!")
                    3 -> it.setContentText("Error")
                }
            }.build()


    }

    /**
     * Sends the full ServiceState to each client and a status update to RemoteControl. Without an
     * error, the remote receives an empty message.
     */
    private fun serviceCallbackState(error: Throwable? = null, extras: Bundle = Bundle()) {
        log("IN SERVICE CALLBACK STATE: ${weltalin.sessionUUID}")
        broadcastCallback {
            fromService(
                getState()
            )
        }

        remoteControl?.let { remoteControl ->
            remoteControl.serviceStatusUpdate(
                weltalin.isStarted,
                weltalin.sessionTokenId?.toIntOrNull(),
                error?.message ?: "",
            )
        }
    }

    fun onSessionStart() {
        serviceCallbackState()
    }

    /**
     * Broadcasts the stopped state, then uploads logs under the name "deviceId-token" and logs the
     * upload outcome. Finally it cancels any prediction stream started for the session.
     */
    fun onSessionStop(uuid: UUID?, token: String?, deviceId: String?) {
        serviceCallbackState()
        sendLogs(this@WeltalinService, "$deviceId-$token") {
            log(
                when (it) {
                    LogUploadStatus.NothingToUpload -> "No logs to upload"
                    LogUploadStatus.UploadFailed -> "Log upload failed"
                    LogUploadStatus.UploadStarted -> "Log upload started"
                    LogUploadStatus.UploadSuccess -> "Log upload success"
                }
            )
        }

        predictionJob?.cancel()

    }

    /**
     * With forwarding on, the new session ID starts a trajectory stream built from the running
     * session's keys, with env left empty. Its points then flow into onPredictedLocation.
     */
    fun onCurrentSessionIdRetreived(id: String){
        log("IN ON CURRENT SESSION ID RETREIVED: $id")
        val extras = Bundle().apply {
            putString(NEW_SESSION_ID, id)
        }

        serviceCallbackState(null, extras)

        if(forwardPredictions){
            weltalin.runningSession?.let { session ->
                log("IN ON SETUP PREDICTION JOB")
                startTrajectoryStream(
                    KeyInfo(
                        apiKey = session.apiKey,
                        authTarget = session.authTarget,
                        ingesterTarget = session.ingesterTarget,
                        streamTarget = session.streamerTarget,
                        env = "",
                        deviceId = session.deviceId,
                        null,
                    ),
                    id
                )
            }
        }
    }

    /**
     * Clients get both the batch count and the total, while RemoteControl gets only the count.
     */
    private fun serviceDbUpdate(batchCount: Int, batchTotal: Int) {
        broadcastCallback { dbCountUpdate(batchCount, batchTotal) }
        remoteControl?.let { remoteControl ->
            remoteControl.countInDb(batchCount)
        }
    }

    private fun getDefaultNotification(): Notification {
        return Notification.Builder(this@WeltalinService, CHANNEL_ID)
            .setSmallIcon(R.drawable.weltalin_logo)
            .setContentTitle("Weltalin Service")
            .build()


    }

    /**
     * Every start request arrives here, including a null intent when the system recreates the
     * sticky service. The notification comes from the intent, or else is a default notification on
     * the main channel.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        val notification = intent?.let {
            when (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                true -> it.getParcelableExtra(NOTIFICATION_ARG, Notification::class.java)
                false -> it.getParcelableExtra<Notification>(NOTIFICATION_ARG)
            }
        }
            ?: run {
                val nM = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                nM.createNotificationChannel(mChannel)
                getDefaultNotification()
            }

        persistService = intent?.getBooleanExtra(SERVICE_PERSIST, false) ?: false

        // A sync mode extra that is not a SyncMode is ignored.
        intent?.getSerializableExtra(SERVICE_SYNC_MODE)?.let {
            val syncMode = it as? SyncMode
            syncMode?.let {
                weltalin.setSyncMode(it)
            }
        }

        forwardPredictions = intent?.getBooleanExtra(SERVICE_FORWARD_PREDICTIONS, false) ?: false

        disableForwardAndroidLocations = intent?.getBooleanExtra(SERVICE_DISABLE_FORWARD_ANDROID_LOCATION, false)?:false

        when (intent?.action) {
            ACTION_START -> {
                logi("SERVICE: IN ACTION START")
                // Repeated start requests are ignored while a session runs. The service goes
                // foreground only after weltalin.start has been called.
                if (!weltalin.isStarted) {
                    // A start intent must carry SdkArgs under SERVICE_ARGS, because !! throws when
                    // the extra is absent.
                    val args = when (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        true -> intent.getParcelableExtra(SERVICE_ARGS, SdkArgs::class.java)!!
                        false -> intent.getParcelableExtra<SdkArgs>(SERVICE_ARGS)!!
                    }
                    logd("VID: start args = $args")
                    Logger.instance?.setId(args.deviceId)
                    weltalin.start(args = args)
                    startForeground(NOTIFICATION_ID, notification)
                    isForeground = true
                }
            }

            ACTION_STOP -> {
                logi("SERVICE: IN ACTION STOP")
                // After stopping, the service idles if nothing is pending. Otherwise it re-enters
                // the foreground if persist is set, or else keeps its current state while batches
                // remain, and the batches flow idles it later.
                weltalin.stop()
                if (getShouldEnterIdle()) {
                    enterIdle()
                    return START_STICKY
                }

                if (persistService) {
                    startForeground(NOTIFICATION_ID, notification)
                    isForeground = true
                }
            }

            ACTION_TRACK_EXTERNAL_SESSION -> {
                logi("SERVICE: IN ACTION TRACK EXTERNAL SESSION")
                if (!weltalin.isStarted) {
                    // While a replay is active this action does nothing, and a running session
                    // blocks replays entirely.
                    if (predictionJob != null && predictionJob?.isActive == true) return START_STICKY
                    logd("SERVICE: STARTING TRACK EXTERNAL SESSION")
                    val trackArgs = when (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        true -> intent.getParcelableExtra(TRACK_ARGS, TrackArgs::class.java)!!
                        false -> intent.getParcelableExtra<TrackArgs>(TRACK_ARGS)!!
                    }
                    trackExternalReplay(trackArgs)
                    startForeground(NOTIFICATION_ID, notification)
                    isForeground = true
                }
            }

            ACTION_STOP_TRACK -> {
                logi("SERVICE: IN ACTION STOP TRACK EXTERNAL SESSION")
                // Acts only when no session runs and a replay is active. It then applies the same
                // idle-or-persist rule as ACTION_STOP.
                if (!weltalin.isStarted && predictionJob?.isActive == true) {
                    logd("SERVICE: STOPPING TRACK EXTERNAL SESSION")
                    predictionJob?.cancel()

                    if (getShouldEnterIdle()) {
                        enterIdle()
                        return START_STICKY
                    }

                    if (persistService) {
                        startForeground(NOTIFICATION_ID, notification)
                        isForeground = true
                    }
                }
            }

            ACTION_TRACK_MOCK_TRAJECTORY -> {
                if (!weltalin.isStarted) {
                    if (predictionJob != null && predictionJob?.isActive == true) return START_STICKY
                    // The file must hold a JSON list of MockTrajectoryPoint. It is read fully on
                    // the main thread before the replay starts.
                    val file = when (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        true -> intent.getSerializableExtra(MOCK_TRAJ_FILE, File::class.java)!!
                        false -> intent.getSerializableExtra(MOCK_TRAJ_FILE) as File
                    }

                    // speed divides the gaps between points, so 2 plays twice as fast. start and
                    // end are offsets from the first point's timestamp and default to the whole
                    // trajectory.
                    val speed = intent.getIntExtra(MOCK_TRAJ_SPEED, 1)
                    val repeat = intent.getBooleanExtra(MOCK_TRAJ_REPEAT, false)
                    val start = intent.getLongExtra(MOCK_TRAJ_START, 0L)
                    val end = intent.getLongExtra(MOCK_TRAJ_END, Long.MAX_VALUE)
                    val traj = file.inputStream().use { inputStream ->
                        Json.decodeFromStream<List<MockTrajectoryPoint>>(inputStream)
                    }
                    trackMockTrajectory(traj, speed, repeat, start, end)
                    startForeground(NOTIFICATION_ID, notification)
                    isForeground = true
                }
            }

            ACTION_STOP_TRACK_MOCK_TRAJECTORY -> {
                // Same rule as ACTION_STOP_TRACK: it acts only when no session runs and a replay
                // is active.
                if (!weltalin.isStarted && predictionJob?.isActive == true) {
                    predictionJob?.cancel()

                    if (getShouldEnterIdle()) {
                        enterIdle()
                        return START_STICKY
                    }

                    if (persistService) {
                        startForeground(NOTIFICATION_ID, notification)
                        isForeground = true
                    }
                }
            }

            // Only re-enters the foreground with the resolved notification. No session or replay
            // is started.
            ACTION_CONTINUE -> {
                logi("SERVICE: IN ACTION CONTINUE")
                startForeground(NOTIFICATION_ID, notification)
                isForeground = true
            }

            ACTION_CRASH -> {
                // Throws unconditionally, which crashes the service's process.
                throw RuntimeException("TEST CRASH")
            }

        }

        // START_STICKY has the system recreate the service after it is killed. The new
        // onStartCommand then gets a null intent, which resets the flags above and runs no action.
        return START_STICKY
    }

    /**
     * Closes the remote link and kills the callback list, so no broadcast reaches clients while
     * the SDK is torn down.
     */
    override fun onDestroy() {
        super.onDestroy()
        logd("WELTALIN: IN SERVICE ON DESTROY")
        remoteControl?.close()
        remoteControl = null
        mCallbacks.kill()
        weltalin.destroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        logv("MAVM: SERVICE IN ON BIND")
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        logv("MAVM: SERVICE IN ON UNBIND")
        return super.onUnbind(intent)
    }

    /**
     * A running session takes priority over pending batches, so Syncing is reported only after the
     * session stops while batches remain.
     */
    private fun getState(): ServiceState {
        return if (weltalin.isStarted) {
            ServiceState.Running(
                weltalin.sessionTokenId,
                weltalin.sessionUUID?.toString()
            )
        } else if (batchCount > 0) {
            ServiceState.Syncing
        } else {
            ServiceState.Idle
        }
    }

    /**
     * Listener for session events. Within this class only onSessionError is called, from onError.
     */
    interface SessionCallbacks {
        fun onSessionError(e: Throwable)
        fun onSessionStart()
        fun onSessionStop()
    }

    /**
     * Replays a session recorded elsewhere by streaming its trajectory with the keys supplied by
     * the caller.
     */
    fun trackExternalReplay(
        args: TrackArgs
    ) {
        startTrajectoryStream(
            KeyInfo(
                args.apiKey,
                args.authTarget,
                args.ingesterTarget,
                args.streamTarget,
                args.env,
                args.deviceId,
                null
            ),
            args.sessionId
        )
    }

    /**
     * Wall-clock time of the last forwarded prediction. It stays -1 until one arrives, which lets
     * onAndroidLocation forward from the start.
     */
    private var lastPredictedLocationTS : Long = -1

    /**
     * Replaces predictionJob with a new stream collection. Only Ok batches that have points are
     * used, and from each batch only the last, newest point is forwarded.
     */
    private fun startTrajectoryStream(keyInfo: KeyInfo, sessionId: String) {
        predictionJob = trajectoryStreamFlow(
            keyInfo = keyInfo,
            session = sessionId
        ).onEach {
            if (it.status == TrajectoryStatus.Ok) {
                if (it.points.isNotEmpty()) {

                    val newestPoint = it.points.last()
                    onPredictedLocation(newestPoint)
                }
            }
        }.launchIn(lifecycleScope)
    }

    /**
     * Drops predictions when forwarding is off. Otherwise it records the current time, which
     * silences Android location forwarding for the next threshold period.
     */
    private fun onPredictedLocation(loc: TrajectoryPoint) {
        if (!forwardPredictions) return
        log("IN ON PREDICTED LOCATION: ${loc.latitude}, ${loc.longitude} (${loc.layer})")
        lastPredictedLocationTS = System.currentTimeMillis()
        broadcastCallback { receiveLocation(ForwardLocation.Companion.fromPrediction(loc)) }
    }

    /**
     * Points are kept by their offset from the first point. For example, timestamps 1000, 3000 and
     * 7000 with start 1000 and end 5000 give offsets 0, 2000 and 6000, so only the point at 3000
     * is kept.
     */
    fun trackMockTrajectory(
        traj: List<MockTrajectoryPoint>,
        speed: Int,
        repeat: Boolean = false,
        start: Long = 0L,
        end: Long = Long.MAX_VALUE
    ) {
        val startTs = traj.first().timestamp

        val filtered = traj.filter {
            val ts = it.timestamp - startTs
            start <= ts && ts <= end
        }

        predictionJob = flow {
            while (true) {
                // Emit each point, then wait for the (speed-scaled) gap to the next one
                filtered.fold<MockTrajectoryPoint, MockTrajectoryPoint?>(
                    null
                ) { previous, current ->
                    if (previous != null) {
                        emit(previous)
                        // Integer division by speed: a 2000 ms gap at speed 3 waits 666 ms.
                        val dt = (current.timestamp - previous.timestamp) / speed
                        delay(dt)
                    }
                    current
                }
                // The final point is emitted with no wait after it, so with repeat set the
                // trajectory restarts from its first point at once.
                emit(filtered.last())

                if (!repeat) break
            }

        }.onEach {
            // Mock points take the same path as streamed predictions, so they reach clients only
            // when forwardPredictions is on.
            val tp = it.toTrajectoryPoint()
            onPredictedLocation(tp)
        }.onCompletion {
            // This runs on normal end, failure or cancellation. The job reference is cleared and
            // the service leaves foreground and stops only when it should go idle.
            predictionJob = null
            if (getShouldEnterIdle()) {
                enterIdle()
            }
        }.launchIn(lifecycleScope)

    }


    /**
     * Left empty: this service ignores the RemoteCallback location updates, and
     * onConnectionStateChange below is empty too.
     */
    override fun onLocationUpdate(
        latitude: Double,
        longitude: Double,
    ) {

    }

    override fun onConnectionStateChange(
        device: BluetoothDevice,
        newState: Int
    ) {

    }

    /**
     * Extra keys and action strings that callers put in the intents sent to this service.
     */
    companion object {
        const val SERVICE_OFFLINE = "service_offline"
        const val SERVICE_LOCAL_STORAGE = "service_local_storage"
        const val SERVICE_PERSIST = "service_persist"
        const val SERVICE_SYNC_MODE = "service_sync_mode"
        const val SERVICE_DISABLE_FORWARD_ANDROID_LOCATION = "service_disable_forward_android_location"
        const val SERVICE_FORWARD_PREDICTIONS = "service_forward_predictions"
        const val SERVICE_ARGS = "service_args"
        const val ACTION_START = "ACTION.START"
        const val ACTION_STOP = "ACTION.STOP"
        const val ACTION_TRACK_EXTERNAL_SESSION = "ACTION.TRACK_EXTERNAL_SESSION"
        const val ACTION_TRACK_MOCK_TRAJECTORY = "ACTION.TRACK_MOCK_TRAJECTORY"
        const val ACTION_STOP_TRACK_MOCK_TRAJECTORY = "ACTION.STOP_TRACK_MOCK_TRAJECTORY"
        const val ACTION_CONTINUE = "ACTION.CONTINUE"
        const val ACTION_STOP_TRACK = "ACTION.STOP_TRACK"
        const val ACTION_CRASH = "ACTION.CRASH"
        const val ACTION_START_REMOTE = "ACTION.START_REMOTE"
        const val ACTION_STOP_REMOTE = "ACTION.STOP_REMOTE"
        const val REMOTE_DEVICE_ID = "remote_device_id"
        const val NOTIFICATION_CONTENT_ACTIVITY = "notification_content_activity"
        const val TRACK_ARGS = "track_args"
        const val NOTIFICATION_ARG = "service_notfication"
        const val NEW_SESSION_ID = "NEW_SESSION_ID"
        const val MOCK_TRAJ_FILE = "mock_traj_file"
        const val MOCK_TRAJ_SPEED = "mock_traj_speed"
        const val MOCK_TRAJ_REPEAT = "mock_traj_repeat"
        const val MOCK_TRAJ_START = "mock_traj_start"
        const val MOCK_TRAJ_END = "mock_traj_end"

        /**
         * Milliseconds after a prediction during which Android locations are not forwarded.
         */
        const val THRESHOLD_LAST_PREDICTED_LOC_MILLIS = 10_000

        /**
         * Both notification IDs are fixed; upload notifications are told apart by their tag.
         */
        private const val NOTIFICATION_ID = 13
        private const val UPLOAD_NOTIFICATION_ID = 22
        const val CHANNEL_ID = "WeltalinNotificationChannelId"
        const val UPLOAD_CHANNEL_ID = "WeltalinUploadChannelId"

        internal lateinit var logger: Logger
    }
}
