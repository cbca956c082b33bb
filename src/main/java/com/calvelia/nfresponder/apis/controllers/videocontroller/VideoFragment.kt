/*
 * Shows the video preview in a floating window that can be dragged, using the publisher view of
 * the shared machine's driver. onResume sets the viewAttachable flag and attachVideoView consumes
 * it, so the view is added only while the fragment is resumed. A state listener registered in
 * onViewCreated retries the attach whenever the machine is active. Dragging moves the window
 * within its parent, and a short tap doubles or restores its size. The start/stop button asks for
 * STOPPING_VIDEO and, if that is accepted, removes the fragment.
 */
package com.calvelia.nfresponder.apis.controllers.videocontroller

import android.graphics.Point
import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment

import app.dimens.DpConverter
import geometry.distanceTo
import time.elapsedSince

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VideoFragment : CustomArgsFragment() {

    private var driver: VideoDriver? = null
    private var startStopButton: View? = null
    private var switchCameraButton: View? = null

    private var expanded = false
    private var collapsedSize = Point()
    private var expandedSize = Point()

    /**
     * True only from onResume until the first successful attach, and false while paused, so late
     * callbacks cannot add the view to a paused window.
     */
    private val viewAttachable = AtomicBoolean(false)

    // The view lifecycle owner is unavailable before onCreateView and after onDestroyView.
    private val safeViewLifecycleOwner
        get() = try {
            viewLifecycleOwner
        } catch (ex: IllegalStateException) {
            null
        }

    private val viewLifecycleScope get() = safeViewLifecycleOwner?.lifecycleScope
    private val viewFinderContainer get() = view?.findViewById<View>(R.id.viewFinderContainer) as? ViewGroup

    /**
     * The guards run before compareAndSet so that a missing activity or publisher view does not
     * use up the flag and a later state change can still attach. compareAndSet stops the view
     * being added twice in one resume.
     */
    private fun attachVideoView() {
        val activity = activity ?: return
        if (activity.isFinishing || isRemoving) return
        val view = driver?.getPublisherView() ?: return
        if (!viewAttachable.compareAndSet(true, false)) return
        viewFinderContainer?.addView(view)
        switchCameraButton?.visibility = View.VISIBLE
        startStopButton?.visibility = View.VISIBLE
    }

    private fun createDriver(): VideoDriver {
        val machine = VideoController2.getMachine(requireActivity())
        return machine.driver
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.video_window, container, false)
        startStopButton = view.findViewById(R.id.videoStartStop)
        startStopButton?.setOnClickListener(StartStopClickListener())
        switchCameraButton = view.findViewById(R.id.videoSwitchCameraButton)
        switchCameraButton?.setOnClickListener(SwitchCameraClickListener())
        view.setOnTouchListener(DragTouchListener())
        driver = createDriver()
        val missionId = arguments?.getLong("IncidentIdExtra") ?: -1L
        val layout = view.layoutParams
        // Expanded doubles each side of the inflated root's size, e.g. 160x120 becomes 320x240.
        collapsedSize = Point(layout.width, layout.height)
        expandedSize = Point(layout.width * 2, layout.height * 2)
        expanded = false
        val infoText = view.findViewById<TextView>(R.id.videoMissionIdText)
        infoText.setText(missionId.toString())
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Unregistered in handleStartStop or onDestroyView.
        VideoStateMachine.registerListener(stateListener)
        fadeOutProgress()
    }

    override fun onResume() {
        super.onResume()
        // The flag is set first, so the attach happens now, or later from the state listener if no
        // publisher view exists yet.
        viewAttachable.set(true)
        attachVideoView()
    }

    override fun onPause() {
        super.onPause()
        viewAttachable.set(false)
        // The publisher view is detached on pause so it has no parent when it is added again on
        // the next resume, as addView rejects a child that already has one.
        viewFinderContainer?.removeAllViews()
    }

    override fun onDestroyView() {
        VideoStateMachine.unregisterListener(stateListener)
        super.onDestroyView()
    }

    /**
     * isRemoving and isFinishing stop a second removal when the fragment is already leaving.
     */
    private fun closeFragment() {
        if (isRemoving) return
        val activity = activity ?: return
        if (activity.isFinishing) return
        switchCameraButton?.visibility = View.GONE
        startStopButton?.visibility = View.GONE
        activity
                .supportFragmentManager
                .beginTransaction()
                .remove(this)
                .commit()
    }

    private fun updateProgress(show: Boolean, percent: Int) {
        val view = view ?: return
        val progressBar = view.findViewById<ProgressBar>(R.id.videoProgress)
        // Values are clamped, so 130 shows as 100 and -5 as 0.
        progressBar.progress = percent.coerceIn(0, 100)
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * The fade does not keep its final alpha, so onAnimationEnd hides the bar and resets it to 0.
     */
    private fun fadeOutProgress() {
        if (view == null) return
        val fadeAnim = AlphaAnimation(1f, 0f)
        fadeAnim.duration = 500
        fadeAnim.setInterpolator(AccelerateInterpolator())
        fadeAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) = Unit
            override fun onAnimationRepeat(animation: Animation) = Unit
            override fun onAnimationEnd(animation: Animation) {
                updateProgress(false, 0)
            }
        })
        view?.findViewById<View>(R.id.videoProgress)
                ?.startAnimation(fadeAnim)
    }

    /**
     * Resizes the viewFinderMaster child, not the root. The start/stop button and info strip are
     * visible only while expanded.
     */
    private fun toggleExpanded() {
        val view = view ?: return
        expanded = !expanded
        val videoWindow = view.findViewById<View>(R.id.viewFinderMaster)
        val size = if (expanded) expandedSize else collapsedSize
        val layout = videoWindow.layoutParams
        layout.width = size.x
        layout.height = size.y
        videoWindow.layoutParams = layout
        val buttonViz = if (expanded) View.VISIBLE else View.GONE
        val buttons = view.findViewById<View>(R.id.videoStartStop)
        buttons?.visibility = buttonViz
        val info = view.findViewById<View>(R.id.videoInfoStrip)
        info?.visibility = buttonViz
    }

    /**
     * Lazy, so registration and both unregistration paths use one instance. Callbacks while the
     * machine is inactive are dropped. Otherwise the attach runs on the main dispatcher in the
     * view lifecycle scope, which is null, and the attach skipped, when no view exists.
     */
    private val stateListener by lazy {
        object : VideoStateMachine.VideoStateListener {
            override fun onStateChanged(state: VideoState) {
                if (!VideoStateMachine.isActive()) {
                    return
                }
                viewLifecycleScope?.launch(Dispatchers.Main) {
                    attachVideoView()
                }
            }
        }
    }

    private fun handleStartStop(view: View) {
        // The fragment closes only if STOPPING_VIDEO is accepted, but the listener is unregistered
        // in either case. viewLifecycleOwner throws once the view is gone, and the catch absorbs
        // that.
        val machine = VideoController2.getMachine(view.context)
        if (machine.transitionTo(VideoState.STOPPING_VIDEO).accepted) {
            try {
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    closeFragment()
                }
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }
        VideoStateMachine.unregisterListener(stateListener)
    }

    private inner class StartStopClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            handleStartStop(view)
        }
    }

    private inner class SwitchCameraClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            VideoController().shutDownVideo(view.context)
            return
        }
    }

    /**
     * x and y keep the last drag position between gestures, so each drag continues from where the
     * window was left.
     */
    private inner class DragTouchListener : View.OnTouchListener {

        private var x = 0
        private var y = 0
        private var offsetX = 0f
        private var offsetY = 0f
        private var downX = 0f
        private var downY = 0f
        private var downTime = 0L

        /**
         * Margins are clamped to keep the window inside its parent: with a 1080 px parent and a
         * 300 px view, leftMargin ranges from 0 to 779. With no parent View only the lower bound
         * of 0 applies.
         */
        fun moveView(view: View?, x: Int, y: Int) {
            view ?: return
            val parent = view.parent as? View
            val maxWidth = parent?.width
                    ?.minus(view.width)
                    ?.minus(1)
                    ?: Integer.MAX_VALUE
            val maxHeight = parent?.height
                    ?.minus(view.height)
                    ?.minus(1)
                    ?: Integer.MAX_VALUE
            val layoutParams = view.layoutParams as FrameLayout.LayoutParams
            layoutParams.leftMargin = x.coerceIn(0, maxWidth)
            layoutParams.topMargin = y.coerceIn(0, maxHeight)
            view.layoutParams = layoutParams
        }

        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            val activity = activity ?: return false
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    downTime = System.currentTimeMillis()
                    downX = motionEvent.rawX
                    downY = motionEvent.rawY
                    // The offset stops the window from jumping: x of 100 touched at rawX 500 gives
                    // offsetX -400, and a move to rawX 560 places it at 160.
                    offsetX = x - downX
                    offsetY = y - downY
                }
                MotionEvent.ACTION_UP -> {
                    // A short tap close to the touch-down point toggles the window size.
                    val upPoint = PointF(motionEvent.rawX, motionEvent.rawY)
                    val downPointF = PointF(downX, downY)
                    val distance = upPoint.distanceTo(downPointF)
                    val threshold = DpConverter.dpToPx(activity, 10)
                    val elapsed = downTime.elapsedSince()
                    // A tap means less than 10 dp of travel and an elapsedSince value under 700
                    // from downTime, which is in milliseconds.
                    if (distance < threshold && elapsed < 700) {
                        toggleExpanded()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    x = (motionEvent.rawX + offsetX).toInt()
                    y = (motionEvent.rawY + offsetY).toInt()
                    moveView(view, x, y)
                }
            }
            // Returning true for every action, ACTION_DOWN included, is what delivers the later
            // MOVE and UP events of the gesture to this listener.
            return true
        }
    }

    companion object

}
