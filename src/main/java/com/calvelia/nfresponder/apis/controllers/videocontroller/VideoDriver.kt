/*
 * Runs one video call on the OpenTok SDK. It fetches session credentials from the app's API,
 * connects a session, publishes camera video, and starts, stops and links a server-side archive.
 * SDK work is posted to a HandlerThread, and the caller blocks for up to 40 seconds on a
 * FuturePromise that a listener callback resolves. Credentials, session, publisher and archive id
 * are mutable fields shared by these steps, so their order matters. startWorkerThread comes first,
 * connectWithToken needs the token from fetchSessionCredentials, awaitPublish needs the session
 * and publisher, and setArchiveToIncident needs the id from startArchive.
 */
package com.calvelia.nfresponder.apis.controllers.videocontroller

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.HandlerThread
import android.view.View
import android.view.ViewGroup
import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.net.ApiClient
import app.net.ApiResponse
import app.net.ServerUrlBuilder
import app.secure.storage.PreferenceStore
import camera.CameraCapturer
import com.opentok.android.AudioDeviceManager
import com.opentok.android.Connection
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.Session
import com.opentok.android.Stream
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.utils.threading.FuturePromise
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class VideoDriver(context: Context) {

    /**
     * Holds the application context rather than the given one, so a long-lived driver does not
     * keep an activity alive.
     */
    private val appContext = context.applicationContext
    private var apikey:String?=null
    private var apisecret:String? = null
    private var sessionId:String? = null
    private var tokenId:String? = null
    private var session: Session? = null
    private var publisher:Publisher?=null
    private var archiveId:String? = null
    private var cameraTracker: CameraTracker? = null
    private var cameraCapturer: CameraCapturer? = null
    /**
     * Built once per driver and installed in AudioDeviceManager only when no device is set yet;
     * each path that creates a session or publisher checks this first.
     */
    private val audioDevice:CustomAudioDevice = CustomAudioDevice(context)

    /**
     * Called from the publisher's and the session's onError; releaseResources swaps it back to a
     * no-op so a released driver calls nobody.
     */
    var errorHandler: () -> Unit = {}

    /** The video platform's address (archives): the stored setting "opentok_api_url", else server.xml's. */
    private val platformUrl: String
        get() = PreferenceStore.getString(appContext, "opentok_api_url", appContext.getString(R.string.opentok_api_url))

    /**
     * Connected means a session exists and the SDK has given it a connection; a built but not yet
     * connected session counts as not connected.
     */
    fun isConnected():Boolean = session != null && session!!.connection != null

    /**
     * Blocking network call, so keep it off the main thread. Fields are filled only on success; on
     * failure they keep their old values and the response goes back for the caller to inspect.
     */
    fun fetchSessionCredentials(userId:Long):ApiResponse{

        val url = ServerUrlBuilder()
            .buildApiPath("OpenTok/InitSession/json/#org/#org")
            .appendQueryParameter("userId", userId.toString())
            .build()
        val json = ApiClient().get(url.toString(), null, null)

        if (json.isSuccess) {

            val outer = JsonParser2(json.body())

            // A missing apiKey reads as -1, so apikey becomes the string "-1", not null, after any
            // successful fetch.
            apikey = outer.getLong("apiKey", -1).toString()
            apisecret = outer.getRawString("apiSecret", "")

            val innerStream = outer.getObjectParser("session")

            sessionId = innerStream.getRawString("SessionId", "")
            tokenId = innerStream.getRawString("TokenId", "")

        }

        return json
    }

    private val job: CompletableJob = Job()
    private val uiScope = CoroutineScope(job + Dispatchers.Main)
    private val serverScope = CoroutineScope(job + Dispatchers.IO)

    /**
     * Needs a session from connectWithToken and a publisher from startPublishing. With no session
     * it returns false; with no publisher the listener is not attached, so nothing resolves the
     * promise.
     */
    fun publish(promise:FuturePromise<Boolean>):Boolean{

        if (session == null) return false
        publisher?.setPublisherListener(PublishListener(promise, this))
        session!!.publish(publisher)
        return true
    }

    /**
     * Publishing runs on the worker thread and the result comes from PublishListener. If
     * workerHandler is null, nothing is posted and only the 40-second wait ends the call. Any
     * exception from the wait, a timeout included, yields false.
     */
    fun awaitPublish(publishFuture: FuturePromise<Boolean>):Boolean {

        workerHandler?.post {
            val didStart = publish(publishFuture)
            if (!didStart) publishFuture.resolve(false)
        }
        return try {
            publishFuture.get(40, TimeUnit.SECONDS)
        }catch (ignore:Exception){
            false
        }
    }

    private var workerThread: HandlerThread? = null
    private var workerHandler: Handler? = null

    /**
     * Maps publisher callbacks onto the pending publish promise: a created stream means success,
     * while an error or a destroyed stream means failure.
     */
    private class PublishListener(private val promise:FuturePromise<Boolean>,private val driver: VideoDriver):PublisherKit.PublisherListener{

        override fun onError(publisherKit: PublisherKit, opentokError: OpentokError) {

            promise.resolve(false)

            driver.errorHandler.invoke()
        }
        override fun onStreamCreated(publisherKit: PublisherKit, stream: Stream) {
            promise.resolve(true)
        }

        override fun onStreamDestroyed(publisherKit: PublisherKit, stream: Stream) {

            driver.resetAudioMode()

            promise.resolve(false)
        }
    }

    /**
     * quitSafely lets messages already in the queue finish. Nulling the handler turns later posts
     * into no-ops, so the blocking calls then wait out their timeout.
     */
    fun stopWorkerThread(){
        try {
            workerThread?.quitSafely()
        } catch (e: Throwable) {
        }
        workerThread = null
        workerHandler = null
    }

    fun resetAudioMode(){
        try {
            (appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_NORMAL
        } catch (t: Throwable) {
        }
    }

    /**
     * Leaves session and publisher in place; call unpublish and resetSession for those.
     */
    fun releaseResources(){
        resetAudioMode()
        stopWorkerThread()
        errorHandler = {}
    }

    /**
     * The stop request is sent only for a non-empty id, with partner headers built from apikey and
     * apisecret. The id is cleared whatever the response is.
     */
    fun stopArchive(){

        if(archiveId!=null && archiveId!!.length>0) ApiClient().post ("$platformUrl/v2/partner/$apikey/archive/$archiveId/stop",null,buildHeaders("application/json"),null)

        archiveId=null
    }

    /**
     * The SDK unpublish and the capture stop run on the calling thread. Detaching the view from
     * its parent and destroying the publisher go to JobManager.runMain, and publisher is nulled
     * only there.
     */
    fun unpublish() {

        session?.unpublish(publisher)

        resetAudioMode()

        publisher?.capturer?.stopCapture()
        cameraCapturer = null

        JobManager.runMain {

            publisher?.view?.let { view ->
                val parent = view.parent as? ViewGroup
                parent?.removeView(view)
            }
            publisher?.destroy()
            publisher = null
        }
    }

    fun cycleCamera() {

        if (publisher == null) return

        // Switching goes through the capturer. The tracker path is used at least when
        // cameraCapturer is null, and it requests the camera opposite the last request.
        cameraCapturer?.switchCamera() ?: cameraTracker?.applyRequestedCamera()
    }

    /**
     * Needs stored credentials. It builds a fresh session from them and disconnects it without
     * connecting, and it does not touch the session field.
     */
    fun cleanupSession() {

        val currentKey = apikey
        val currentSession = sessionId

        if (currentKey.isNullOrEmpty() || currentSession.isNullOrEmpty()) return

        try{
            if (AudioDeviceManager.getAudioDevice() == null) {
                AudioDeviceManager.setAudioDevice(audioDevice)
            }
        } catch (e1: Exception) { }

        try {
            Session.Builder(appContext, currentKey, currentSession).build().disconnect()
        } catch (ignore: Throwable) { }

    }

    /**
     * Inner class, so publisher inside setRequestedCamera is the driver's current field, not the
     * constructor argument; that argument is used only to register the listener.
     */
    private inner class CameraTracker(publisher: Publisher) :Publisher.CameraListener{
        private var requestedCamera: CameraId? = null
        /**
         * Starts as OTHER until the first onCameraChanged reports the actual facing.
         */
        private var activeCamera: CameraId = CameraId.OTHER

        init { publisher.setCameraListener(this) }

        fun applyRequestedCamera() = setRequestedCamera(CameraId.opposite(requestedCamera ?: CameraId.OTHER))

        fun setRequestedCamera(cameraId: CameraId) {

            requestedCamera = cameraId

            // Asking again for the active camera only records the request.
            if (activeCamera == cameraId) return

            publisher?.cameraId = CameraId.facingIndex(cameraId)

        }

        /**
         * Turns the SDK's camera index into a facing. If it differs from the last request, the
         * publisher cycles again, and this repeats on each change until the facings match.
         */
        override fun onCameraChanged(publisher: Publisher, newCameraId: Int) {
            activeCamera = when (newCameraId) {
                android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK -> CameraId.REAR
                android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT -> CameraId.FRONT
                else -> CameraId.OTHER
            }

            requestedCamera?.let { requested ->
                if (activeCamera != requested) publisher.cycleCamera()
            }
        }

        override fun onCameraError(publisher: Publisher, opentokError: OpentokError) { }
    }



    fun getPublisherView(): View? = publisher?.view

    /**
     * Must run before startPublishing, connectWithToken and awaitPublish, which post to the
     * handler it creates. Calling it again replaces the thread fields without quitting the old
     * thread.
     */
    fun startWorkerThread():Boolean{

        workerThread = HandlerThread("Publish And Session Worker").apply { start() }

        workerHandler = Handler(workerThread!!.looper)

        return true
    }

    /**
     * The camera index is chosen on the calling thread. The worker builds the capturer, publisher
     * and tracker and then resolves the future. A missing handler or a failed wait gives false
     * after the timeout.
     */
    fun startPublishing(activityContext: Context):Boolean {

        try {
            if (AudioDeviceManager.getAudioDevice() == null) { AudioDeviceManager.setAudioDevice(audioDevice) }
        }catch (ignore:Exception){}

        val future = FuturePromise.create<Boolean>()

        val requestedCameraId = selectCamera()
        val cameraIndex = CameraId.facingIndex(requestedCameraId)

        workerHandler?.post {

            val cameraCap = activityContext.applicationContext.let {
                CameraCapturer(it, cameraIndex)
            }.also {  cameraCapturer = it }

            publisher = Publisher.Builder(activityContext.applicationContext).capturer(cameraCap).build()
            publisher!!.publishVideo = true
            cameraTracker = CameraTracker(publisher!!)

            // The renderer fills the view with video scaling instead of fitting it.
            publisher!!.renderer.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL")

            future.resolve(true)

        }

        return try {
            future.get(40, TimeUnit.SECONDS)
        } catch (ignore: Exception) {
            false
        }
    }

    private class EmptyConnectionListener : Session.ConnectionListener {
        override fun onConnectionCreated(session:Session,connection: Connection) {}
        override fun onConnectionDestroyed(session:Session,connection: Connection) {}
    }

    /**
     * Re-reads the org setting and steers the live camera to match it; it does nothing before
     * startPublishing creates the tracker.
     */
    fun refreshCamera() { cameraTracker?.setRequestedCamera(selectCamera()) }

    /**
     * Needs a positive incident id and non-empty session, token and archive ids; otherwise it
     * returns false without a request. Only HTTP success counts as true.
     */
    fun setArchiveToIncident(incidentId: Long): Boolean {

        if (incidentId <= 0L) return false

        if (arrayOf(sessionId, tokenId, archiveId).any { it.isNullOrEmpty() }) return false

        if (incidentId >= 0L) {

            val config = ConfigurationStore.getInstance()

            val body = JsonBuilder(
                "UserId" to config.getUserId(),
                "OrgId" to config.getOrgId(),
                "SessionId" to sessionId,
                "TokenId" to tokenId,
                "IncidentId" to incidentId,
                "ArchiveId" to archiveId
            ).toString()

            val url = ServerUrlBuilder().buildApiPath("OpenTok/SetArchiveToIncident/json/#org/#org").build().toString()

            return ApiClient().post(url, body).isSuccess
        }

        return false
    }

    private fun selectCamera(): CameraId {
        return try {
            // Flag 162 in the org configuration selects the front camera, otherwise the rear. Any
            // exception while reading the configuration falls back to rear.
            if (ConfigurationStore.getInstance().orgConfigs.flagCheck(162)) CameraId.FRONT else CameraId.REAR
        } catch (ex: Exception) { CameraId.REAR }
    }

    private fun buildHeaders(contentType: String): HashMap<String, String> {

        return HashMap<String, String>().apply {

            // Partner auth is "key:secret"; after a fetch with no apiKey this is "-1:" followed by
            // the secret.
            this["X-TB-PARTNER-AUTH"] = "$apikey:$apisecret"
            this["Accept"] = "application/json"
            this["Content-Type"]=contentType
        }
    }

    /**
     * Runs on the worker thread. Any earlier session is disconnected first. Listener callbacks
     * resolve the promise through uiScope, so resolution waits for the main dispatcher, and the
     * first result decides the outcome.
     */
    private fun connectSession (tokenIdLocal:String,promise:FuturePromise<Boolean>){

        try{ session?.disconnect() }catch (ignore:Throwable){}

        session = Session.Builder(appContext,apikey,sessionId).build()

        session!!.setSessionListener(object:Session.SessionListener {

            override fun onConnected(session: Session) {

                // Keeps the session the SDK reports as the current one.
                this@VideoDriver.session = session

                uiScope.launch { promise.resolve(true) }

                resetAudioMode()
            }

            override fun onDisconnected(session: Session) {

                uiScope.launch { promise.resolve(false)  }

                try{ session.disconnect() }catch (e:Throwable){e.printStackTrace()}

                // Cleared so that isConnected and publish treat the driver as disconnected.
                this@VideoDriver.session= null

                resetAudioMode()
            }

            override fun onError(session: Session, opentok: OpentokError) {

                uiScope.launch { promise.resolve(false)  }

                errorHandler.invoke()
            }

            override fun onStreamDropped(session: Session, stream: Stream) {

                uiScope.launch { promise.resolve(false)  }
            }

            override fun onStreamReceived(session: Session, stream: Stream) {

            }
        })

        // An empty listener is set, so connection events are ignored.
        session!!.setConnectionListener(EmptyConnectionListener())

        try { session!!.connect(tokenIdLocal) } catch (ex: Throwable) { ex.printStackTrace() }
    }

    fun hasSessionCredentials(): Boolean {
        return !(sessionId.isNullOrEmpty() || tokenId.isNullOrEmpty())
    }

    /**
     * Name follows ARCHIVE_yyyyMMdd_HHmmss in local time, one per second, so two starts within the
     * same second give the same name.
     */
    private fun generateArchiveName():String =  "ARCHIVE_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())}"

    /**
     * Needs a non-empty token from fetchSessionCredentials, else false at once. It installs the
     * audio device before the session is built, then blocks for up to 40 seconds on the session
     * listener's result.
     */
    fun connectWithToken():Boolean {

        val token = tokenId?.takeIf { it.length > 0 } ?: return false

        val connectRes = FuturePromise.create<Boolean>()

        try{ if (AudioDeviceManager.getAudioDevice() == null) { AudioDeviceManager.setAudioDevice(audioDevice) } }catch (ignore:Exception){}

        workerHandler?.post { connectSession(token,connectRes) }

        return try {
            connectRes.get(40, TimeUnit.SECONDS)
        }catch (ignore:Exception){
            false
        }
    }

    /**
     * Asks the platform to record the session in composed mode with audio and video. A success
     * stores the new id locally and in preferences along with a timestamp, so a later conflict can
     * recover it. Other responses go to checkResult.
     */
    fun startArchive(): Boolean {

        val url = "$platformUrl/v2/partner/$apikey/archive"

        val body = JsonBuilder(
            "sessionId" to sessionId,
            "hasAudio" to true,
            "hasVideo" to true,
            "name" to generateArchiveName(),
            "outputMode" to "composed"
        )

        val response = ApiClient()
            .addErrorCodes(409, 404, 400)
            .post(url, body.toString(), buildHeaders("application/json"), null)

        if (response.isSuccess) {

            val newArchiveId = response.body().optString("id")
            // Assigned before the null check, so a missing id also clears archiveId.
            archiveId = newArchiveId
            if (newArchiveId == null) return false

            PreferenceStore.putString(appContext, "LastKnownArchive", newArchiveId)
            PreferenceStore.putLong(appContext, "LastKnownArchiveTs", System.currentTimeMillis())

            return true
        }

        return checkResult(response)
    }

    /**
     * Only 409 returns normally. 400, 404 and any other code throw a VideoException whose
     * prognosis tells the caller whether to reconnect, restart fully or give up.
     */
    private fun checkResult(resultCode:ApiResponse):Boolean{

        return when(resultCode.statusCode()) {
            400 -> throw VideoException(resultCode,VideoException.Prognosis.RECOVERABLE_BY_RECONNECTION)
            404 -> throw VideoException(resultCode,VideoException.Prognosis.RECOVERABLE_BY_FULL_RESTART)
            409 -> {
                // archive is potentially running
                archiveId = PreferenceStore.getString(appContext, "LastKnownArchive", "")

                // A stored id is kept in archiveId before throwing, so a later stopArchive targets
                // that earlier archive. With no stored id it becomes empty and the method returns
                // false.
                if (!archiveId.isNullOrEmpty()) {
                    throw VideoException(resultCode,VideoException.Prognosis.RECOVERABLE_BY_REPEATING_ARCHIVE)
                }

                archiveId = ""

                false
            }
            else -> throw VideoException(resultCode,VideoException.Prognosis.NON_RECOVERABLE)
        }
    }

    /**
     * A live session is only disconnected and its credentials are kept. With no session, the key,
     * secret and session id are cleared, while tokenId stays.
     */
    fun resetSession(){

        resetAudioMode()

        session?.disconnect() ?: run {

            apikey = null
            sessionId = null
            apisecret = null
        }

        session = null
    }

}
