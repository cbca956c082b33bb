/*
 * Links the panic model's state to video recording and emergency dialing through one process-wide
 * shell. Its init registers a video state listener and a panic state listener on the panic model.
 * On the main thread it also registers a connectivity listener, retrying every ten seconds. Video
 * starts from requestVideo, onPanicStart and those callbacks, and each path passes through
 * checkPreconditions. The shared userWantsVideo flag records intent, and dialStarted lets only one
 * path per panic reach updateModel until the state returns to ROUTINE. release unregisters the
 * listeners and drops the instance so the next getOrCreate builds a new one.
 */
package com.calvelia.nfresponder.apis.model.panic

import android.app.Activity
import android.content.Context
import android.os.Bundle
import app.time2.TimeUtil
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoController
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoState
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoStateMachine
import com.calvelia.nfresponder.apis.model.communication.CommunicationMonitor
import com.calvelia.nfresponder.apis.model.communication.ConnectivityStatus
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.ui.screens.PanicActivity
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import com.calvelia.nfresponder.apis.utils.threading.Stopwatch
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import panic2.PanicStateListenerAdapter
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random

class PanicShell private constructor(context: Context) {
    private val videoStateListener = OnVideoStateChange()
    private val panicStateListener = OnPanicStateChange()

    /**
     * Only the application context is kept, weakly; every callback returns early once it has been
     * cleared.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context.applicationContext)
    private val videoController = VideoController()
    private var connectivityListener: CommunicationMonitor.StatusListener? = null

    /**
     * Sticky intent: requestVideo only ever ORs true into it, and only stopVideoByUser(true) or
     * onPanicStart write it back to false.
     */
    private var userWantsVideo: Boolean = false   // SOS video intent

    fun requestVideo(byUserCommand: Boolean) {
        // A non-user request never clears earlier intent, e.g. true followed by false leaves it
        // true.
        userWantsVideo = userWantsVideo || byUserCommand
        if (!checkPreconditions("startVideoIfNeeded")) return
        startVideoIfPossible()
    }

    fun stopVideoByUser(byUserCommand: Boolean) {
        if (byUserCommand) {
            userWantsVideo = false
        }
        // The video is stopped even when byUserCommand is false, but the intent survives, so a
        // later requestVideo(false) or a regained server connection can start it again.
        stopVideo()
    }

    private fun stopVideo() {
        val viewRef = videoController
        viewRef.stopVideo(contextRef.get())
    }

    fun cancelVideo() {
        // Unlike stopVideoByUser, this leaves userWantsVideo untouched.
        videoController.shutDownVideo(contextRef.get())
    }

    fun ensureModel(context: Context) {
        PanicModel.getOrCreate(context)
    }

    fun isRoutineState(): Boolean {
        val panicModel = PanicModel.current
        // The elvis operator binds tighter than ==, so this reads (state ?: ROUTINE) == ROUTINE
        // and a missing model counts as routine.
        return panicModel?.state ?: PanicState.ROUTINE == PanicState.ROUTINE
    }

    private var activityRef: WeakReference<Activity?> = WeakReference(null)
    /**
     * Claimed with compareAndSet by the failure-bound callback and by the
     * MOVING_TO_PANIC/BRACING_FOR_PANIC branch; only the ROUTINE transition resets it.
     */
    private val dialStarted = AtomicBoolean(false) // one entry point to avoid duplicates

    fun clearActivity() {
        activityRef.clear()
    }

    fun setActivity(panicActivity: Activity) {
        activityRef = WeakReference(panicActivity)
    }


    /**
     * Returns true when every precondition for starting video holds
     */
    fun checkPreconditions(stageName: String): Boolean {
        // All four must hold; the video state passes when the machine is not quiet or has never
        // been initialised.
        val checks: List<Pair<String, Boolean>> = listOf(
            "User wants video" to (userWantsVideo),
            "Video state allows" to (VideoStateMachine.isNotQuiet()
                    || VideoStateMachine.getMachine().getState() == com.calvelia.nfresponder.apis.controllers.videocontroller.VideoState.NOT_INITIALISED),
            "In panic" to (PanicModel.current?.isInSos() == true),
            "Server is reachable" to (CommunicationMonitor.isServerReachable)
        )
        // True only when no check evaluated to false.
        return checks.filter { !it.second }.isEmpty()
    }

    fun launchPanicActivity(activity: Activity, params: Bundle?) {
        val panicActivity = activityRef.get()

        val isActivityActive = panicActivity != null &&
                !panicActivity.isFinishing &&
                !panicActivity.isDestroyed

        // A live, unfinished panic activity already registered through setActivity suppresses a
        // second launch; otherwise a fresh one starts from the caller's activity, with an empty
        // bundle when params is null.
        if (!isActivityActive) {
            // start clean
            activity.startActivity(
                PanicActivity.createIntent(
                    activity, params ?: Bundle(),
                    newTask = false
                )
            )
        }
    }

    inner class OnVideoStateChange : VideoStateMachine.VideoStateListener {
        /**
         * Starts, publishes or restarts video depending on the video state
         */
        override fun onStateChanged(state: VideoState) {
            // Listener work is moved to the main thread, where the context, incident id and
            // preconditions are read at that moment rather than when the state changed.
            launchOnMain {
                if (state == VideoState.SHUTTING_DOWN) return@launchOnMain
                var context = contextRef.get() ?: return@launchOnMain
                var incidentId = PanicModel.getOrCreate(context)?.getLastIncidentId() ?: return@launchOnMain
                // An id of 0 passes this check, but startVideoIfPossible requires an id above 0.
                if (incidentId < 0) return@launchOnMain
                val precheck = checkPreconditions("OnVideoStateChange::onStateChange")
                if (!precheck) {
                    return@launchOnMain
                }
                // IDLE starts capture, AFTER_ERROR schedules a retry and ARCHIVE_READY publishes;
                // every other state is ignored.
                when (state) {
                    VideoState.IDLE -> {
                        videoController.startVideo(context, incidentId)
                    }

                    VideoState.AFTER_ERROR -> {
                        restartVideoAfterDelay()
                    }

                    VideoState.ARCHIVE_READY -> {
                        videoController.startPublishing(context, incidentId)
                    }

                    else -> {
                    }
                }
            }
        }
    }

    private suspend fun restartVideoAfterDelay() {
        // Reachability is checked only before the wait.
        if (CommunicationMonitor.isServerReachable) {
            // Generate a random delay of 1 to 9 seconds
            val randomDelay = Random(TimeUtil.systemNowMillis()).nextLong(1L, 10L) * 1000L
            // Wait for the random delay before retrying
            delay(randomDelay)
            // Retry video start after error cooldown
            requestVideo(false)
        }
    }

    inner class OnPanicStateChange : PanicStateListenerAdapter() {
        override fun onFailureCountBound(failureCount: Int, boundForState: PanicState) {
            super.onFailureCountBound(failureCount, boundForState)
            // Only the first of this callback and the MOVING/BRACING branch dials for a given
            // panic.
            if (!dialStarted.compareAndSet(false, true)) return

            updateModel(contextRef.get())
        }

        override fun onStateChanged(oldState: PanicState, newState: PanicState) {
            val incomingContext = contextRef.get() ?: return
            val appCtx = incomingContext.applicationContext ?: return

            when (newState) {
                // Clearing dialStarted lets the next panic dial again; userWantsVideo is not reset
                // here.
                PanicState.ROUTINE -> {
                    activityRef.clear()
                    dialStarted.set(false)
                    JobManager.postMain { stopVideo() }
                }

                PanicState.PANIC -> {
                    // Only entry from one of these four states starts the panic flow; any other
                    // previous state skips onPanicStart.
                    if (oldState == PanicState.MOVING_TO_PANIC ||
                        oldState == PanicState.BRACING_FOR_PANIC ||
                        oldState == PanicState.COUNTDOWN ||
                        oldState == PanicState.ROUTINE
                    ) {
                        onPanicStart()
                    }
                }

                PanicState.MOVING_TO_PANIC,
                PanicState.BRACING_FOR_PANIC -> {

                    // Skipped entirely when the permission profile turns off dialing on SOS, and
                    // then dialStarted stays unclaimed.
                    if (!PermissionProfileResolver.skipDialingOnSos()) {
                        if (dialStarted.compareAndSet(false, true)) {
                            launchOnMain {
                                // Polls every 100 ms for up to 1000 ms for an activity from
                                // setActivity; e.g. one set at 300 ms is used about then, while a
                                // timeout yields null and dialing falls back to the application
                                // context.
                                val activity = withTimeoutOrNull(1000L) {
                                    while (activityRef.get() == null) delay(100L)
                                    activityRef.get()
                                }
                                updateModel(activity ?: appCtx)
                            }
                        }
                    }
                }

                PanicState.COUNTDOWN -> {

                    launchOnMain {
                        PermissionProfileResolver().isAllowedToUsePttInSos()
                    }

                    // Runs at COUNTDOWN, before PANIC, and only for profiles that auto-start
                    // video.
                    if (PermissionProfileResolver.shouldAutoStartVideo()) {
                        videoController.isInitialising(appCtx)
                    }
                }

                else -> {}
            }
        }
    }


    private fun updateModel(context: Context?) {
        // The context may be null here, as in the failure-bound callback after the weak reference
        // clears.
        PanicModel.getOrCreate(context)?.dialIfNeeded(context)
    }

    private fun onPanicStart() {
        val incomingContext = contextRef.get() ?: return
        val stopwatch = Stopwatch()

        val panicModel = PanicModel.getOrCreate(incomingContext)
        // The state listener can fire before the model reports SOS; nothing starts in that case.
        if (panicModel?.isInSos() != true) return

        launchOnMain {

            // Decide if we should auto-start based on profile
            val autoStartVideoNow = PermissionProfileResolver.shouldAutoStartVideo()

            // In all cases we record user intent to video to attempt
            userWantsVideo = autoStartVideoNow

            if (checkPreconditions("onPanicStart")) {
                startVideoIfPossible()
            }
        }
    }

    /**
     * Returns whether the controller accepted the start or publish; a missing context or incident
     * id (defaulting to -1) gives false.
     */
    private fun startVideoIfPossible(): Boolean {
        val viewRef = videoController
        val context = contextRef.get() ?: return false
        var accepted = false
        val incidentId = PanicModel.getOrCreate(context)?.getLastIncidentId() ?: -1L
        // An archive ready to send is published first, and its result returned without trying a
        // fresh start.
        if (incidentId > 0 && VideoController.getState() == VideoState.ARCHIVE_READY) {
            VideoController.removeVideoViewOnMain(context)
            val viewState = viewRef.startPublishing(context, incidentId)
            return viewState
        }
        // A running machine gets its existing video view removed before the restart; a
        // never-initialised one starts without that removal.
        if (incidentId > 0 && VideoStateMachine.isNotQuiet()) {
            VideoController.removeVideoViewOnMain(context)
            accepted = viewRef.startVideo(context, incidentId)
        } else if (incidentId > 0
            && VideoStateMachine.getMachine()
                .getState() == com.calvelia.nfresponder.apis.controllers.videocontroller.VideoState.NOT_INITIALISED
        ) {
            accepted = viewRef.startVideo(context, incidentId)
        }
        return accepted
    }


    companion object {
        private var instance: PanicShell? = null

        /**
         * Synchronized on the companion so concurrent callers share one shell; contexts passed
         * after the first are ignored.
         */
        @Synchronized
        fun getOrCreate(context: Context): PanicShell {
            if (instance == null) {
                instance = PanicShell(context)
            }
            return instance!!
        }

        @Synchronized
        fun release() {
            // Every listener the shell registered is unregistered here before the instance is dropped.
            instance?.connectivityListener?.let { CommunicationMonitor.unregisterStatusListener(it) }
            instance?.let { VideoStateMachine.unregisterListener(it.videoStateListener) }
            instance?.let { PanicModel.current?.removeStateListener(it.panicStateListener) }
            // After this, getOrCreate builds a new shell, which registers its listeners again.
            instance = null
        }
    }

    /**
     * Listeners are registered before the SOS check, so a panic already under way when the shell
     * is built still reaches onPanicStart.
     */
    init {
        // Register state listener
        VideoStateMachine.registerListener(videoStateListener)
        // Panic model wiring
        PanicModel.getOrCreate(context)?.apply {
            addStateListener(panicStateListener)
            if (isInSos()) onPanicStart()
        }
        // On server reachable, request video
        launchOnMain {
            // The listener is assigned inside the coroutine, so a release that runs before it has
            // nothing to unregister.
            connectivityListener = object : CommunicationMonitor.StatusListener {
                override fun onNetworkConnectivityChange(status: ConnectivityStatus) {
                    if (status == ConnectivityStatus.SERVER_REACHABLE) {
                        requestVideo(false)
                    }
                }
            }
            // Registration is retried every 10 seconds until CommunicationMonitor accepts the
            // listener.
            while (true) {
                val connected = CommunicationMonitor.registerStatusListener(connectivityListener!!)
                if (connected) break
                delay(10000)
            }
        }
    }

}
