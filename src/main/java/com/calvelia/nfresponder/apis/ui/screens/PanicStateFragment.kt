/*
 * Drives the full-screen SOS screen: the live video preview and its buttons, push-to-talk, the
 * communication and GPS status line, the top bar with the organization name, and a slider that
 * starts SOS cancellation. onCreateView builds the view holder, wires the slider, registers the
 * video listener, creates the timer and sets up push-to-talk. onViewCreated attaches the panic,
 * call-centre and network listeners and the window-inset padding. onResume clears the paused flag
 * and schedules a screen refresh every five seconds, and onPause cancels it. Listener callbacks
 * move to the main thread and check the paused or activity state before touching views. The shared
 * sosBusy flag lets only one of the renew dialog or the cancel flow run at a time, and a completed
 * cancel ends in closeSosActivity, which reports "ApprovedDismiss" to the host.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.bitmap.BitmapHelper
import app.dimens.ActivityHelper
import app.localization.LocalizedStrings
import com.skyfishjy.library.RippleBackground
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoController
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoState
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoStateMachine
import com.calvelia.nfresponder.apis.features.sos.presentation.SosViewModel
import com.calvelia.nfresponder.apis.model.communication.CommunicationMonitor
import com.calvelia.nfresponder.apis.model.communication.ConnectivityStatus
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.panic.PanicModel
import com.calvelia.nfresponder.apis.model.panic.PanicState
import com.calvelia.nfresponder.apis.model.panic.ui.CancelSosActivity
import com.calvelia.nfresponder.apis.model.panic.ui.CancelSosConfig
import com.calvelia.nfresponder.apis.ui.buildingblocks.PanicSlider
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.pelberen.sdk.models.TransmissionType
import app.time2.TimeFormatter
import app.time2.TimeUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import app.location3.LocationRequest2
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import panic2.IncomingPttUiModel
import panic2.PanicStateListenerAdapter
import util2.StringResolver
import java.net.UnknownHostException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Most view work depends on holder, which is set in onCreateView, and on paused, which is cleared
 * only between onResume and onPause.
 */
class PanicStateFragment : CustomArgsFragment() {
    /**
     * A null activity gives false, because null == false is false, so callbacks arriving without
     * an activity are ignored.
     */
    private val isActiveAndResumed: Boolean
        get() = activity?.isFinishing == false && !paused

    /**
     * Called from updateVideoUi when the video machine reports AFTER_ERROR. Once retryCount is
     * above 1, setSpinner shows the "retrying" text instead of "starting". The placeholder it
     * shows is the tap target that starts video again.
     */
    private fun bumpRetry() {
        retryCount++;
        showVideoPlaceholder()
    }

    /**
     * Scoped to the hosting activity through Koin, so it is shared with other fragments of that
     * activity; onViewCreated calls cancelAll on it.
     */
    private val sosViewModel: SosViewModel by activityViewModel()

    /**
     * Holds references to all views within panic_state_layout.xml.
     * Maintains readability while preventing nullability chaos.
     * This class is not intended to be a "view model".
     */
    private class PanicViewHolder(view: View) {
        // All lookups run once, when onCreateView builds the holder. Every id must exist in the
        // inflated layout with a compatible type, because assigning a null platform value to these
        // non-null properties throws at construction.
        val busyIndicator: View = view.findViewById(R.id.panicVideoBusyIndicator)
        val progressText: TextView = view.findViewById(R.id.panicVideoProgressText)
        val stopCameraButton: View = view.findViewById(R.id.panicStopCameraButton)
        val videoContainerFrame: ViewGroup = view.findViewById(R.id.panicVideoContainerFrame)
        val videoContainer: ViewGroup = view.findViewById(R.id.panicVideoContainer)
        val noVideoContainer: View = view.findViewById(R.id.panicNoVideoContainer)
        val switchCameraButton: View = view.findViewById(R.id.panicSwitchCameraButton)
        val cancelSlider: PanicSlider = view.findViewById(R.id.panicCancelSlider)
        val pttContainer: View = view.findViewById(R.id.panicStatePttContainer)
        val pttButton: ImageButton = view.findViewById(R.id.pttImageButton)
        val rippleBackground: RippleBackground = view.findViewById(R.id.pttButtonRippleBackground)
        val pttProgressBar: ProgressBar = view.findViewById(R.id.pttProgressBar)
        val pushToTalkText: TextView = view.findViewById(R.id.panicStatePushToTalkText)
        val whoIsTalking: TextView = view.findViewById(R.id.panicStateWhoIsTalking)
        val gpsStatusIcon: ImageView = view.findViewById(R.id.panicStateGpsStatusIcon)
    }

    /**
     * Wired to the switch-camera button by restoreViewFinder; it only forwards "FlipCamera" to the
     * host with no payload.
     */
    private inner class FlipCameraClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            callInteractionListener("FlipCamera", null)
        }
    }

    private inner class StartVideoClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // A start the user taps begins a fresh attempt, so setSpinner shows "starting" rather
            // than "retrying" text.
            retryCount = 0
            callInteractionListener("StartVideo", null)
        }
    }

    /**
     * Registered with CommunicationMonitor in onViewCreated and removed in onDestroyView.
     */
    private inner class CommunicationListener : CommunicationMonitor.StatusListener {
        override fun onNetworkConnectivityChange(status: ConnectivityStatus) {
            // The callback may arrive off the main thread, so the refresh is posted to main, and
            // any exception from it is swallowed so it never leaves the coroutine.
            launchOnMain {
                try {
                    refreshCommStatus()
                } catch (ex: Exception) {
                    // no-op
                }
            }
        }
    }

    /**
     * Null until onCreateView, which is why every reader uses safe calls.
     */
    private var holder: PanicViewHolder? = null
    /**
     * This first instance is not scheduled by any call here; onResume replaces it with a new task
     * that it schedules on the timer.
     */
    private var updateTask: UpdateScreenTask? = UpdateScreenTask()
    private val panicStateListener = OnPanicStateChange()
    private val callCentreListener = OnCallCentreListener()
    /**
     * Starts true, so the timer task and isActiveAndResumed do nothing until the first onResume.
     */
    private var paused: Boolean = true
    private var videoView: View? = null
    /**
     * Updated only when a stop request passes the five-second throttle in restoreViewFinder.
     */
    private var lastVideoActivityMillis: Long = 0
    private val videoStateListener = OnVideoStateListener()
    /**
     * One timer per view: it is created in onCreateView and cancelled in onDestroyView. Each
     * onResume schedules a new UpdateScreenTask on it.
     */
    private var timer: Timer? = null

    // Debug options, all off by default.
    private val debug = Debug(
        pttUiDryRun = false
    )

    /**
     * Registered as a field initializer, because AndroidX requires result launchers to be
     * registered before the fragment is created. Results are routed to onCancelSosResult.
     */
    private val cancelSosLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onCancelSosResult(result)
    }

    companion object {
        /**
         * CODE_PANIC_CANCEL and RESULT_CANCEL are passed only internally, from onSliderComplete to
         * onActivityResultInternal. The CFG_ values are keys into ConfigurationStore.orgConfigs.
         */
        private const val CODE_PANIC_CANCEL = 4660
        private const val RESULT_CANCEL = 10
        private const val CFG_SOS_DISMISSAL = 302
        private const val CFG_SOS_DISMISSAL_REASONS = 303
        /**
         * Used both as the initial delay and as the repeat period of the refresh task.
         */
        private const val UPDATE_PERIOD_MS = 5000L
    }

    private var isFirstDraw: Boolean = false
    /**
     * Acquired with compareAndSet by showRenewDialog and onSliderComplete. It is released by the
     * positive renew button, the paused branch of showRenewDialog, closeSosActivity and
     * onActivityResultInternal.
     */
    private val sosBusy: AtomicBoolean = AtomicBoolean(false)

    /**
     * IN_SOS is set in onCreateView, CANCELLING when the cancel activity is opened, and
     * REMOTELY_CANCELLING when a panic state is left with no SOS pending. refreshCommStatus shows
     * its retry text only for CANCELLING_RETRIED.
     */
    private enum class LifeCycleState {
        IN_SOS, CANCELLING, REMOTELY_CANCELLING, CANCELLING_RETRIED;
    }

    /**
     * Only refreshCommStatus reads this value, and only while the panic state is
     * MOVING_TO_ROUTINE.
     */
    private var lifeCycle: LifeCycleState = LifeCycleState.IN_SOS

    private val communicationListener = CommunicationListener()

    private var retryCount = 0

    /**
     * Registered in onCreateView. Each state change is handled on the main thread and only while
     * the fragment is resumed. STARTING_VIDEO and RECORDING_VIDEO reattach the preview,
     * AFTER_ERROR removes it and IDLE resets the retry count. The video UI and spinner are then
     * refreshed for every state, including the ones that fall into the else branch.
     */
    private inner class OnVideoStateListener : VideoStateMachine.VideoStateListener {
        override fun onStateChanged(state: VideoState) {
            launchOnMain {
                if (isActiveAndResumed) {
                    when (state) {
                        VideoState.STARTING_VIDEO, VideoState.RECORDING_VIDEO -> {

                            // If the fragment has no view yet, restoreViewFinder returns at once.
                            restoreViewFinder(view)
                        }

                        VideoState.AFTER_ERROR -> {
                            hideVideo()
                        }

                        VideoState.IDLE -> {
                            retryCount = 0
                        }

                        else -> {
                            // noop
                        }
                    }
                    updateVideoUi()
                    setSpinner()
                }
            }
        }
    }

    /**
     * Added to the panic model in onViewCreated and removed in onDestroyView.
     */
    inner class OnPanicStateChange : PanicStateListenerAdapter() {
        override fun onStateExited(oldState: PanicState) {
            launchOnMain {
                val activity = activity
                if (!activityIsActive()) {
                    return@launchOnMain
                }
                // After any panic state exits, the absence of a model or of a pending SOS is
                // treated as a remote cancellation, and the user is offered a renewal.
                val model = PanicModel.getOrCreate(activity)
                if (model == null || !model.isSosPending) {
                    lifeCycle = LifeCycleState.REMOTELY_CANCELLING
                    // Only prompt while attached and on top
                    if (!isDetached && isOnTop()) {
                        // If the fragment is paused, showRenewDialog defers itself through
                        // pendingSosRenew until onResume.
                        showRenewDialog()
                    }
                }
            }
        }

        override fun onIncidentChanged(incidentId: Long) {
            launchOnMain {
                // A new incident id repeats the whole push-to-talk setup: visibility, init, touch
                // handler and talker observer.
                setupPtt(incidentId)
            }
        }
    }

    /**
     * Run by the panic model when call-centre data changes; it redraws only the top bar.
     */
    inner class OnCallCentreListener : Runnable {
        override fun run() {
            launchOnMain() {
                populateTopBar(view)
            }
        }
    }

    /**
     * Runs on the timer thread every UPDATE_PERIOD_MS and moves to main. paused is checked again
     * there because a tick can be queued just before onPause cancels the task.
     */
    inner class UpdateScreenTask : TimerTask() {
        override fun run() {
            launchOnMain() {
                if (!paused) {
                    refreshCommStatus()
                    populateTopBar(view)
                }
            }
        }
    }

    /**
     * Has two modes chosen by the panic state. In MOVING_TO_ROUTINE the GPS icon is hidden, and
     * the status text changes only when the retry state is set. Otherwise the text shows how long
     * ago the last location fix was, or a connection error once the fix is a day or more old. The
     * icon is green only when the location request is ready and the server is reachable.
     */
    private fun refreshCommStatus() {
        val fragmentView = view ?: return
        val activity = activity ?: return
        val gpsStatusIcon = holder?.gpsStatusIcon

        if (PanicModel.getOrCreate(activity)?.state == PanicState.MOVING_TO_ROUTINE) {
            gpsStatusIcon?.visibility = View.INVISIBLE

            if (lifeCycle == LifeCycleState.CANCELLING_RETRIED) {
                // and display some type of message indicating a retry is happening
                fragmentView.findViewById<TextView>(R.id.panicStateCommunicationStatusText)?.apply {
                    visibility = View.VISIBLE
                    text = str(R.string.panicCancelRetry)
                }
            }

        } else {
            // A new request object is created on every refresh; only its state snapshot timestamp
            // and its readiness are read.
            val locationRequest = LocationRequest2.create(activity).setForceCurrentLocation(true)
            val lastDuration = locationRequest.getStateSnapshot().latestFixTimeStamp
            fragmentView.findViewById<TextView>(R.id.panicStateCommunicationStatusText)?.apply {
                visibility = View.VISIBLE
                // 86400000 ms is one day, and the division is integer. A fix 23 h ago gives
                // 82,800,000 / 86,400,000 = 0, so the "time ago" text is shown. A fix 25 h ago
                // gives 1, which shows the connection error instead.
                text = if ((TimeUtil.elapsedSince(lastDuration) / 86400000L) < 1L) {
                    str(R.string.lastCommunicationTimeAgoFormat, TimeFormatter.formatTimeAgo(activity, lastDuration))
                } else {
                    str(R.string.connectionError)
                }
            }
            gpsStatusIcon?.apply {
                // Red when either check fails, so a ready location with an unreachable server
                // still shows red.
                val iconRes = if (locationRequest.isReady() && CommunicationMonitor.isServerReachable) R.drawable.state_location_green else R.drawable.state_location_red
                setImageResource(iconRes)
                visibility = View.VISIBLE
            }
        }
    }

    // ----------------------------------------------------------- VIDEO CONTAINER / VIEW

    private fun hideVideo() {
        // Needs both the holder and the view. Clearing videoView after removing it lets
        // restoreViewFinder attach the preview again on the next resume or start. It is called
        // from onPause and on AFTER_ERROR.
        val viewHolder = holder ?: return
        val screen = view ?: return
        val container = screen.findViewById<View>(R.id.panicVideoContainer) as? ViewGroup ?: return
        viewHolder.switchCameraButton.visibility = View.GONE
        viewHolder.stopCameraButton.visibility = View.GONE
        viewHolder.busyIndicator.visibility = View.GONE
        videoView?.let {
            container.removeView(it)
            this.videoView = null
        }
    }

    /**
     * Fetches the preview view from VideoController each time. An Android view can have only one
     * parent, so it is detached from any other parent before being added here. The buttons are
     * rewired only when the preview is actually moved, not when it is already in this container.
     */
    private fun restoreViewFinder(screen: View?) {
        screen ?: return
        launchOnMain {
            val activity = activity ?: return@launchOnMain
            if (activity.isFinishing) return@launchOnMain

            // Stored so hideVideo can remove the same instance later.
            videoView = VideoController.getVideoView(activity)

            videoView?.let { video ->
                if (video.parent != holder?.videoContainer) {
                    (video.parent as? ViewGroup)?.removeView(video)
                    holder?.videoContainer?.addView(video, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

                    // Restore/wire control buttons
                    holder?.apply {
                        switchCameraButton.apply {
                            visibility = View.VISIBLE
                            bringToFront()
                            setOnClickListener(FlipCameraClickListener())
                        }
                        stopCameraButton.apply {
                            alpha = 1.0f
                            visibility = View.VISIBLE
                            bringToFront()
                            // Every tap hides the button by setting its alpha to 0, but
                            // "StopVideo" is sent at most once every five seconds. The button
                            // becomes visible again when restoreViewFinder or updateVideoUi sets
                            // its alpha back to 1.
                            setOnClickListener { button ->
                                // Ignore repeated stop requests within a few seconds
                                if (TimeUtil.elapsedSecondsSince(lastVideoActivityMillis) > 5L) {
                                    lastVideoActivityMillis = TimeUtil.nowMillis()
                                    callInteractionListener("StopVideo", null)
                                }
                                button.alpha = 0.0f
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The container is hidden when there is no connection or PTT is not allowed in SOS, but init
     * is still attempted. If init fails, the label reads "Push to connect" and a press retries
     * through onPttTouchIncident. If it succeeds, the talk button, the label and the press-to-talk
     * handler are enabled, and the talker state is observed for as long as the view lives.
     */
    private suspend fun setupPtt(panicIncidentId: Long?) {
        // Check if we should show ptt
        val panicModel = PanicModel.getOrCreate(context)
        val isConnected = panicModel?.isConnected() ?: false
        // The permission resolver is only consulted when a connection exists.
        val showPtt = if (isConnected) PermissionProfileResolver().isAllowedToUsePttInSos() else false
        if (!showPtt) {
            holder?.pttContainer?.visibility = View.GONE
        }

        // A null model counts as a failed init.
        val initSucceeded = panicModel?.initPtt(panicIncidentId) ?: false

        if (!initSucceeded) {
            holder?.apply {
                val sosConnectedColor = pushToTalkText.resources.getColor(R.color.barcodeUnvalidatedTextColor)
                pushToTalkText.apply {
                    text = "Push to connect"
                    setTextColor(sosConnectedColor)
                }
                pttButton.setOnTouchListener { v, me ->
                    onPttTouchIncident(this, panicModel, panicIncidentId, this@PanicStateFragment, v, me)
                }
            }
            return
        } else {
            holder?.apply {
                // Enable PTT now that call has connected
                pttProgressBar.visibility = View.GONE
                pttButton.visibility = View.VISIBLE

                // Re-enable the "Push to Talk" text with proper color
                val pttAvailableColor = pushToTalkText.resources.getColor(R.color.tealish)
                pushToTalkText.apply {
                    text = str(R.string.panicStatePushToTalk)
                    setTextColor(pttAvailableColor)
                }

                pttButton.setOnTouchListener { v, me ->
                    onPttTouch(this, panicModel, v, me)
                }
            }
        }

        // panicModel cannot be null here: a null model makes initSucceeded false, and that branch
        // returns above.
        panicModel!!.stateLiveData.observe(viewLifecycleOwner) {
            onTalkerChanged(this, it)
        }
    }

    /**
     * Caches the last good display name under both the active contact id and the contact id, so
     * later events without a resolved name still show who is talking. It lasts for this fragment
     * instance.
     */
    private val contactNames = mutableMapOf<String, String>()

    /**
     * Updates UI elements when the talker changes
     */
    private fun onTalkerChanged(fragment: PanicStateFragment, e: IncomingPttUiModel) {
        val holder = fragment.holder

        if (e.isIncoming && e.transmissionType == TransmissionType.Audio){
            if (holder != null) {
                var activeContactName =
                    if (e.activeContactResolvedDisplayName != null && e.activeContactResolvedDisplayName!!.isNotEmpty()
                        && !e.activeContactResolvedDisplayName!!.contains("undefined", true)) {
                        e.activeContactResolvedDisplayName
                    } else {
                        e.activeContactId?.let { contactNames[it] } ?: e.contactId?.let { contactNames[it] } ?: ""
                    }

                // Only accepted names are written to the cache, so the fallback text is never
                // stored.
                if (!activeContactName.isNullOrEmpty() && !activeContactName.contains("undefined", true)) {
                    e.activeContactId?.let { contactNames[it] = activeContactName }
                    e.contactId?.let { contactNames[it] = activeContactName }
                } else {
                    activeContactName = fragment.str(R.string.undefinedContact)
                }

                holder.whoIsTalking.visibility = View.VISIBLE
                holder.pushToTalkText.visibility = View.INVISIBLE
                holder.whoIsTalking.text = activeContactName

                // While the model asks for it, the talk button is disabled and shown with a red
                // border; the white mic ring returns when the flag clears or the event is no
                // longer incoming audio.
                if (e.shouldDisablePttButton) {
                    holder.pttButton.apply {
                        isEnabled = false
                        background = fragment.resources.getDrawable(R.drawable.red_border)
                    }
                } else {
                    holder.pttButton.apply {
                        isEnabled = true
                        background = fragment.resources.getDrawable(R.drawable.mic_white_ring)
                    }
                }
            }
        } else {
            if (holder != null) {
                holder.whoIsTalking.visibility = View.INVISIBLE
                holder.pushToTalkText.visibility = View.VISIBLE
                holder.pttButton.apply {
                    isEnabled = true
                    background = fragment.resources.getDrawable(R.drawable.mic_white_ring)
                }
            }
        }
    }

    /**
     * Handles PTT button touch events, managing talk state and UI feedback
     */
    private fun onPttTouch(holder: PanicViewHolder, panicModel: PanicModel?, v: View, me: MotionEvent): Boolean {
        with(holder) {
            when (me.action) {
                MotionEvent.ACTION_DOWN -> {
                    rippleBackground.startRippleAnimation()
                    rippleBackground.visibility = View.VISIBLE
                    panicModel?.startPtt()
                }

                // The raw action value 8 is handled like up and cancel, so any of the three stops
                // the ripple and ends the transmission.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, 8 -> {
                    rippleBackground.stopRippleAnimation()
                    rippleBackground.visibility = View.INVISIBLE
                    panicModel?.stopPtt()
                }

                else -> return false
            }
        }
        return true
    }

    /**
     * Used while PTT init has failed, and handles only ACTION_DOWN. The button is swapped for the
     * progress bar at once, then init is retried. On success, setupPtt replaces this handler with
     * onPttTouch. On failure, or with no model, the button returns and a "Failed to connect" toast
     * is shown.
     */
    private fun onPttTouchIncident(
        holder: PanicViewHolder,
        panicModel: PanicModel?,
        panicIncidentId: Long?,
        fragment: PanicStateFragment,
        v: View,
        me: MotionEvent
    ): Boolean {
        when (me.action) {
            MotionEvent.ACTION_DOWN -> {
                with(holder) {
                    pttButton.visibility = View.INVISIBLE
                    pttProgressBar.visibility = View.VISIBLE
                }
                launchOnMain {
                    if (panicModel == null) {
                        holder.apply {
                            pttButton.visibility = View.VISIBLE
                            pttProgressBar.visibility = View.INVISIBLE
                            Toast.makeText(fragment.context, "Failed to connect", Toast.LENGTH_SHORT).show()
                        }
                        return@launchOnMain
                    }

                    val initSucceeded = panicModel.initPtt(panicIncidentId)

                    if (initSucceeded) {
                        holder.apply {
                            pttButton.visibility = View.VISIBLE
                            pttProgressBar.visibility = View.INVISIBLE
                            // setupPtt calls initPtt again for the same incident before wiring the
                            // talk handler.
                            fragment.setupPtt(panicIncidentId)
                        }
                    } else {
                        holder.apply {
                            pttButton.visibility = View.VISIBLE
                            pttProgressBar.visibility = View.INVISIBLE
                            Toast.makeText(fragment.context, "Failed to connect", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

            else -> return false
        }
        return true
    }


    // ----------------------------------------------------------- VIDEO CONTAINER / VIEW UI

    private fun setSliderEnabled(screen: View?, enabled: Boolean) {
        screen?.findViewById<View>(R.id.cancelSosSeekBarHint)?.apply {
            visibility  = if (enabled) View.VISIBLE else View.INVISIBLE
        }
        holder?.cancelSlider?.apply {
            isEnabled = enabled
        }
    }

    /**
     * Runs on resume, on each timer tick and on call-centre changes, and each time it decodes and
     * masks the avatar again. The drawable must decode to a bitmap, otherwise the !! throws. The
     * border is a tenth of the bar size and is also used as the radius: a 120 px bar gives a
     * border and radius of 12. The avatar and text views must be an ImageView and a TextView, or
     * the casts throw.
     */
    private fun populateTopBar(screen: View?) {
        if (screen == null || !activityIsActive()) {
            return
        }

        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.police)
        val bSize = resources.getDimension(R.dimen.panicStateTopBarSize).toInt()
        val circleBitmap = BitmapHelper.createCircle(bSize, bSize, Color.WHITE)
        val border = bSize / 10
        val radius = border

        val cropped = BitmapHelper.applyMask(
            bitmap!!, Color.WHITE, border, radius,
            circleBitmap
        )

        screen.findViewById<View>(R.id.panicStateTopBarAvatar).apply {
            (this as ImageView)
            this.setImageBitmap(cropped)
        }

        // Set the Organization Name as the top text
        val cfg = ConfigurationStore.instance
        // The bottom text of the top bar is the organization name from the user details.
        val upper = cfg.userDetails.organizationName
        screen.findViewById<View>(R.id.panicStateTopBarBottomText).apply {
            (this as TextView).text = upper
        }
    }

    // used internally and from onStateChange
    private fun updateVideoUi() {
        // If video is not enabled, ensure we show no video UI at all
        if (!PermissionProfileResolver.isVideoEnabled) {
            holder?.videoContainerFrame?.visibility = View.GONE
            return
        } else {
            holder?.videoContainerFrame?.visibility = View.VISIBLE
        }
        // States are checked in order. INITIALISING shows the container and enables the stop
        // button. STOPPING_VIDEO and HANDLING_ERROR dim it to 0.1 and disable it without changing
        // container visibility. AFTER_ERROR counts a retry and shows the placeholder. Any other
        // state shows the container if the machine is active, otherwise the placeholder.
        val state = VideoStateMachine.getMachine().getState()

        val isInitialising = state == VideoState.INITIALISING
        if(isInitialising) {
            showVideoContainer()
            // Enable the stop camera button
            holder?.stopCameraButton?.apply {
                alpha = 1.0f
                isEnabled = true
            }
        } else if(state in setOf(VideoState.STOPPING_VIDEO, VideoState.HANDLING_ERROR)) {
            // Disable the stop camera button
            holder?.stopCameraButton?.apply {
                alpha = 0.1f
                isEnabled = false
            }
        } else if(state == VideoState.AFTER_ERROR) {
            bumpRetry()
        } else if (VideoStateMachine.isActive()) {
            showVideoContainer()
        } else {
            showVideoPlaceholder()
        }
        setSpinner()
    }

    /**
     * Posted to main. It and showVideoPlaceholder are opposite toggles, so through them exactly
     * one of the two containers is visible.
     */
    private fun showVideoContainer() {
        launchOnMain {
            holder?.videoContainer?.apply {
                visibility = View.VISIBLE
            }
            holder?.noVideoContainer?.apply {
                visibility = View.GONE
            }
        }
    }

    private fun showVideoPlaceholder() {
        launchOnMain {
            holder?.videoContainer?.apply {
                visibility = View.GONE
            }
            holder?.noVideoContainer?.apply {
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * The state is read when the coroutine runs, not when it is called, so it reflects the latest
     * machine state. For example, after two AFTER_ERROR events retryCount is 2, and a following
     * STARTING_VIDEO shows "retrying" text under the spinner.
     */
    private fun setSpinner() {
        launchOnMain {
            val viewHolder = holder ?: return@launchOnMain
            when (VideoStateMachine.getMachine().getState()) {
                VideoState.PREPARING_ARCHIVE -> {
                    with(viewHolder.busyIndicator) {
                        visibility = View.VISIBLE
                        bringToFront()
                    }
                    with(viewHolder.progressText) {
                        visibility = View.VISIBLE
                        // While an archive is prepared, the text is blanked so no stale starting
                        // or retrying message remains.
                        text = ""
                        bringToFront()
                    }
                }
                VideoState.STOPPING_VIDEO -> {
                    with(viewHolder.busyIndicator) {
                        visibility = View.VISIBLE
                        bringToFront()
                    }
                    with(viewHolder.progressText) {
                        visibility = View.GONE
                    }
                }
                VideoState.INITIALISING, VideoState.PUBLISHING, VideoState.STARTING_VIDEO -> {
                    with(viewHolder.busyIndicator) {
                        visibility = View.VISIBLE
                        bringToFront()
                    }
                    with(viewHolder.progressText) {
                        visibility = View.VISIBLE
                        text = if (retryCount <= 1) str(R.string.startingVideo) else str(R.string.retryingVideo)
                        bringToFront()
                    }
                }
                else -> {
                    with(viewHolder.progressText) {
                        visibility = View.GONE
                    }
                    with(viewHolder.busyIndicator) {
                        visibility = View.GONE
                    }
                }
            }
        }
    }

    private fun showRenewDialog() {
        val activity = activity ?: return
        // If the flag is already held by the cancel flow or an open dialog, this request is
        // dropped.
        val alreadyShowing = sosBusy.compareAndSet(false, true).not()
        if (alreadyShowing) {
            return
        } else if(paused) {
            // While paused, no dialog is built: the renewal is remembered for onResume and the
            // flag is released so it can be acquired again then.
            pendingSosRenew = true;
            sosBusy.set(false);
        } else {
            // Use the application context, the activity may be gone when the dialog is answered
            val applicationContext = activity.applicationContext
            AlertDialog.Builder(activity)
                .setMessage(R.string.server_stopped_sos_renew)
                .setPositiveButton(R.string.reactivate) { dialog, which ->
                    val pm = PanicModel.getOrCreate(applicationContext)
                    pm?.sendSos()
                    sosBusy.set(false)
                    NotificationsWrapper.cancelSosNotification(applicationContext!!)
                }
                .setNegativeButton(R.string.confirm) { dialog, which ->
                    val pm = PanicModel.getOrCreate(applicationContext)
                    closeSosActivity(pm?.getLastIncidentId() ?: -1L)
                    NotificationsWrapper.cancelSosNotification(applicationContext!!)
                }
                .setOnCancelListener { dialog ->
                    val pm = PanicModel.getOrCreate(applicationContext)
                    closeSosActivity(pm?.getLastIncidentId() ?: -1L)
                    NotificationsWrapper.cancelSosNotification(applicationContext!!)
                }
                .show()
        }
    }

    /**
     * Acquires sosBusy only to check that no renew dialog holds it. The handoff to
     * onActivityResultInternal releases it at once and starts the cancel flow.
     */
    private fun onSliderComplete() {
        val screen = view ?: return
        val alreadyShowing = sosBusy.compareAndSet(false, true).not()
        if (alreadyShowing) {
            return
        } else {
            setSliderEnabled(screen, true)
            holder?.cancelSlider?.apply {
                animateReset(null)
            }
            onActivityResultInternal(CODE_PANIC_CANCEL, RESULT_CANCEL, null)
        }
    }

    /**
     * The incident id is read before the update request, so closeSosActivity receives the id that
     * was being cancelled. A failed response shows a toast and keeps the SOS. Only
     * UnknownHostException is caught, and it is reported with a connection-error dialog.
     */
    private fun abortSosWithoutPasswordOrReason() {
        launchOnMain {
            try {
                val pm = PanicModel.getOrCreate(context)
                val panicIncidentId = pm?.getLastIncidentId() ?: -1L
                val res = PanicModel.getOrCreate(context)?.requestIncidentUpdate()
                if (res?.isSuccessful == true) {
                    closeSosActivity(panicIncidentId)
                } else {
                    // Display a toast, could not cancel right now.
                    Toast.makeText(context, StringResolver.resolve(this@PanicStateFragment, R.string.failed_to_cancel_sos_please_try_again), Toast.LENGTH_LONG).show()
                }
            } catch (e: UnknownHostException) {
                val builder = AlertDialog.Builder(requireContext())
                val strings = LocalizedStrings

                builder
                    .setMessage(strings.getStringFromContext(R.string.connectionErrorMessage))
                    .setTitle(strings.getStringFromContext(R.string.connectionError))
                    .setPositiveButton(android.R.string.ok) { dialog, which -> }
                    .create().show()
            }
        }
    }

    /**
     * With PASSWORD_AND_REASON, a missing or empty reasons config stops with a toast before the
     * activity opens; lifeCycle then stays CANCELLING, as the caller set it. For the other modes,
     * reasons are passed even if null.
     */
    private fun openCancelSos(sosDismissalConfig: String?, cancelSosConfig: CancelSosConfig) {
        val reasons = ConfigurationStore.instance.orgConfigs[CFG_SOS_DISMISSAL_REASONS]

        if (cancelSosConfig == CancelSosConfig.PASSWORD_AND_REASON && (reasons == null || reasons.isEmpty())) {
            Toast.makeText(context, StringResolver.resolve(this, R.string.sos_cancel_reason_not_set), Toast.LENGTH_LONG).show()
            return
        }

        val intent = Intent(requireContext(), CancelSosActivity::class.java)
        intent.putExtra("config", sosDismissalConfig)
        intent.putExtra("reasons", reasons)
        cancelSosLauncher.launch(intent)
    }

    /**
     * The org's dismissal setting decides the route: NONE cancels at once through the server,
     * while the password and reason modes open CancelSosActivity and finish in onCancelSosResult.
     */
    private fun onCancelSosClick() {
        val sosDismissalConfig = ConfigurationStore.instance.orgConfigs[CFG_SOS_DISMISSAL]
        val cancelSosConfig = CancelSosConfig.fromValue(sosDismissalConfig)

        when (cancelSosConfig) {
            CancelSosConfig.NONE -> {
                abortSosWithoutPasswordOrReason()
            }
            CancelSosConfig.PASSWORD_AND_REASON, CancelSosConfig.PASSWORD, CancelSosConfig.REASON -> {
                // An activity is being started to request the password, so update the lifecycle state
                lifeCycle = LifeCycleState.CANCELLING
                openCancelSos(sosDismissalConfig, cancelSosConfig)
            }
        }
    }

    /**
     * The SOS state is reset before the incident is completed. Without a model both steps are
     * skipped, but the host is still told "ApprovedDismiss" and the flag is still released, on the
     * main thread.
     */
    private fun closeSosActivity(panicIncidentId: Long) {
        val pm = PanicModel.getOrCreate(context)
        if (pm != null) {
            pm.resetSosState()
            pm.completeSos(panicIncidentId)
        }
        launchOnMain {
            sosBusy.set(false)
            callInteractionListener("ApprovedDismiss", null)
        }
    }

    /**
     * Any result other than RESULT_OK leaves the SOS active and lifeCycle at CANCELLING.
     */
    private fun onCancelSosResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val pm = PanicModel.getOrCreate(context)
            closeSosActivity(pm?.getLastIncidentId() ?: -1L)
        }
    }

    private fun hideTheKeyboard() {
        launchOnMain {
            // Give the view time to settle before hiding the keyboard
            delay(300)
            // Checks the coroutine's own isActive, so the keyboard is not touched if the launch
            // was cancelled during the delay.
            if (isActive) {
                ActivityHelper.hideKeyboard(activity)
            }
        }
    }

    /**
     * Set only by showRenewDialog while paused, and used once by the next onResume.
     */
    private var pendingSosRenew: Boolean = false

    /**
     * Only CODE_PANIC_CANCEL is handled. It always releases sosBusy and springs the slider back;
     * only RESULT_CANCEL then starts the cancel flow.
     */
    private fun onActivityResultInternal(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            CODE_PANIC_CANCEL -> {
                sosBusy.set(false)
                setSliderEnabled(view, true)
                holder?.cancelSlider?.apply {
                    animateReset(null)
                }
                when(resultCode) {
                    RESULT_CANCEL -> {
                        onCancelSosClick()
                    }
                }
            }
        }
    }

    /**
     * Results that arrive through the older callback take the same internal route as the slider.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        onActivityResultInternal(requestCode, resultCode, data)
    }

    /**
     * Builds the holder before anything else, because later setup and callbacks read it. The map
     * fragment is placed in its container through fragmentManager each time the view is created.
     * The slider, video listener, lifecycle state, timer and PTT setup are all prepared here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutId = R.layout.panic_state_layout;
        val screen = inflater.inflate(layoutId, container, false)!!
        val screenHolder = PanicViewHolder(screen)
        holder = screenHolder
        isFirstDraw = false
        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.panicMapFragmentParent, MapHostFragment(), "MapHostFragment").commit()
        }

        screenHolder.cancelSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Release above 90 starts the cancel flow: at 95 the cancel starts, while at
                // exactly 90 the slider only springs back. Both branches reset and re-enable it.
                if (seekBar.progress > 90) {
                    onSliderComplete()
                    screenHolder.cancelSlider.animateReset(null)
                    setSliderEnabled(screen, true)
                } else {
                    screenHolder.cancelSlider.animateReset(null)
                    setSliderEnabled(screen, true)
                }
            }
        })

        screen.findViewById<View>(R.id.panicNoVideoContainer).setOnClickListener(StartVideoClickListener())

        // Unregistered in both onDestroyView and onDestroy.
        VideoStateMachine.registerListener(videoStateListener)

        // Set the starting state
        lifeCycle = LifeCycleState.IN_SOS

        // A new timer per view replaces the one cancelled in the previous onDestroyView.
        timer = Timer()

        launchOnMain {
            val panicModel = PanicModel.getOrCreate(context)
            // Uses the last incident id known to the model, or null if there is no model.
            setupPtt(panicModel?.getLastIncidentId())
        }

        return screen;
    }

    /**
     * Also unregisters the video listener, because onDestroyView returns before doing so when no
     * panic model is available.
     */
    override fun onDestroy() {
        VideoStateMachine.unregisterListener(videoStateListener)
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling the timer stops every scheduled task; purge removes them from its queue.
        timer?.cancel()
        timer?.purge()
        timer = null

        CommunicationMonitor.unregisterStatusListener(communicationListener)

        // Without a model, this returns early and skips the video listener removal below;
        // onDestroy still removes it.
        val panicModel = PanicModel.getOrCreate(activity) ?: return
        panicModel.removeStateListener(panicStateListener).removeCallCentreListener(callCentreListener)

        VideoStateMachine.unregisterListener(videoStateListener)
    }

    override fun onPause() {
        super.onPause();
        // A cancelled task cannot be scheduled again, so onResume schedules a new one.
        updateTask?.cancel(); updateTask = null; paused = true
        // The preview is removed while paused, and onResume's restoreViewFinder reattaches it.
        hideVideo()
    }

    override fun onResume() {
        super.onResume();
        // Cleared first, so the refresh calls below and any queued callbacks are allowed to update
        // views.
        paused = false

        // The keyboard may get stuck open when showing this fragment, close it.
        hideTheKeyboard()

        restoreViewFinder(view)
        refreshCommStatus()
        updateVideoUi()
        // The first run comes one period after resuming. If the timer is null, the task is created
        // but never scheduled.
        updateTask = UpdateScreenTask().also { timer?.schedule(it, UPDATE_PERIOD_MS, UPDATE_PERIOD_MS) }

        // Update the panic bar to current organization
        populateTopBar(view)

        // Replays a renewal that showRenewDialog deferred while the fragment was paused.
        if (pendingSosRenew) {
            pendingSosRenew = false
            showRenewDialog()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Calls cancelAll on the shared SOS view model each time this view is created.
        sosViewModel.cancelAll()

        val panicModel = PanicModel.getOrCreate(activity)
        panicModel?.let { model ->
            val changer = model.addStateListener(panicStateListener);
            changer?.addCallCentreListener(callCentreListener)
        }

        // Populate the top bar
        populateTopBar(view)

        // Start monitoring network status changes for this overlay
        CommunicationMonitor.registerStatusListener(communicationListener)

        val opacity = 48
        // An alpha of 48 out of 255 gives a black tint of about 19% opacity for the messenger
        // background.
        val messengerHolderColor = android.graphics.Color.argb(opacity, 0, 0, 0) // Black with transparency
        // The messenger is optional: if the container holds no LogChatFragment, its focus,
        // keyboard and background setup are skipped.
        val byId = childFragmentManager.findFragmentById(R.id.panicMessengerContainer) as? LogChatFragment
        byId?.apply {
            clearInputFocus()
            ActivityHelper.hideKeyboard(activity)
            val bgColor = messengerHolderColor
            toggleBackgroundColor(bgColor, 0) // Default messenger background to a slightly transparent black color

            setClickListener { this@PanicStateFragment.onMessengerSendClick(this, bgColor) }
        }

        val statusBarCover = view.findViewById<View>(R.id.panicStatusBarCover)
        // The status-bar cover's height follows the status-bar inset. Returning the insets
        // unconsumed lets other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(statusBarCover) { v, insets ->
            val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.layoutParams = v.layoutParams.apply { height = statusBarHeight }
            insets
        }
        // Asks for an inset pass now, so the sizes are applied without waiting for the next layout
        // change.
        ViewCompat.requestApplyInsets(statusBarCover)

        // Add bottom padding for the navigation bar
        val rootLayout = view.findViewById<View>(R.id.panicStateLayoutMaster)
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { v, insets ->
            val rawNavBarInsetBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            // Only the bottom padding changes; it is set to the navigation-bar inset so content
            // stays clear of that bar.
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, rawNavBarInsetBottom)
            insets
        }
        ViewCompat.requestApplyInsets(rootLayout)
    }

    private data class Debug(
        val pttUiDryRun: Boolean = false,
    )

    /**
     * Wired as the messenger's click listener in onViewCreated, with the same color used there, so
     * each send restores that background.
     */
    private fun onMessengerSendClick(chatFragment: LogChatFragment, bgColor: Int) {
        // Reapply the messenger background
        chatFragment.toggleBackgroundColor(bgColor, 0)
    }
}
