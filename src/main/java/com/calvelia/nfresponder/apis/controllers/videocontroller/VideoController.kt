/*
 * Drives the video feature by asking the machine returned by VideoController2.getMachine for state
 * transitions and reporting whether each one was accepted. An accepted start or publish transition
 * records the incident id on VideoStateMachine. A stop sets that id to -1, and showViewFinder then
 * declines to attach the on-screen VideoFragment. The companion object gives access to the
 * driver's publisher view, removes that view on the main thread, reads the current state and shuts
 * the machine down.
 */
package com.calvelia.nfresponder.apis.controllers.videocontroller

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity

import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.panic.PanicShell
import com.calvelia.nfresponder.apis.ui.screens.IntentHelper
import com.calvelia.nfresponder.apis.utils.threading.JobManager

class VideoController {

    /**
     * An id of zero or below, or a disabled feature, fails without touching the machine. The id is
     * stored only after PUBLISHING is accepted, so a rejected transition keeps the previous id.
     */
    fun startPublishing(context: Context, incidentId: Long): Boolean {
        var success = incidentId > 0L && VideoStateMachine.isFeatureEnabled
        if (success) {
            success = VideoController2.getMachine(context)
                    .applyTransition(VideoState.PUBLISHING, incidentId).accepted
        }
        if (success) {
            VideoStateMachine.getMachine().incidentId = incidentId
        }
        return success
    }

    /**
     * A null context is ignored; otherwise the call goes to the driver's cycleCamera.
     */
    fun shutDownVideo(context: Context?) {
        context ?: return
        val driver = getDriver(context)
        driver.cycleCamera()
    }

    /**
     * The answer comes from requesting INITIALISING and returning whether the machine accepted it;
     * false for a null context or a disabled feature.
     */
    fun isInitialising(context: Context?): Boolean {
        context ?: return false
        return VideoStateMachine.isFeatureEnabled
            && VideoController2.getMachine(context).transitionTo(VideoState.INITIALISING).accepted
    }

    fun isPreparingArchive(context: Context): Boolean {
        if (!VideoStateMachine.isFeatureEnabled) {
            return false
        }
        return VideoController2.getMachine(context)
                .transitionTo(VideoState.PREPARING_ARCHIVE).accepted
    }

    companion object {

        private fun getDriver(context: Context): VideoDriver {
            val machine = VideoController2.getMachine(context)
            return machine.driver
        }

        private fun removeViewFromParent(context: Context) {
            val videoView = getVideoView(context)
            (videoView?.parent as ViewGroup?)
                    ?.removeView(getVideoView(context))
        }

        /**
         * Removal is posted through JobManager.runMain because view hierarchy changes must happen
         * on the UI thread.
         */
        fun removeVideoViewOnMain(context: Context) {
            JobManager.runMain {
                removeViewFromParent(context)
            }
        }

        fun getState(): VideoState = VideoStateMachine.getMachine().getState()

        fun getVideoView(context: Context): View? {
            val driver = getDriver(context)
            return driver.getPublisherView()
        }

        fun releaseVideo(context: Context) {
            VideoController2.shutdownMachine(context)
        }
    }

    fun showViewFinder(hostingActivity: FragmentActivity, fromContainerWithId: Int) {
        if (hostingActivity.isFinishing) {
            return
        }
        // A stopped session leaves -1 here, so the viewfinder is not attached after stopVideo.
        val shouldAttach = VideoStateMachine.getMachine().incidentId >= 0
                && PanicShell.getOrCreate(hostingActivity).isRoutineState()
        if (!shouldAttach) {
            return
        }
        if (!VideoStateMachine.isActive()) {
            return
        }
        try {
            val isAttached = hostingActivity
                    .supportFragmentManager
                    .findFragmentByTag("ViewFinderFragment") != null
            // The tag lookup stops a second viewfinder from being stacked when this is called
            // repeatedly.
            if (isAttached) {
                return
            }
            val configuration = ConfigurationStore.getInstance()
            val userId = configuration.userId
            val orgId = configuration.orgId
            val fragment = VideoFragment().apply {
                setCustomArgs("ViewFinderFragment", null)
                arguments = IntentHelper.createIncidentBundle(orgId, userId, VideoStateMachine.getMachine().incidentId)
            }
            hostingActivity
                    .supportFragmentManager
                    .beginTransaction()
                    .add(fromContainerWithId, fragment, "ViewFinderFragment")
                    .commit()
        } catch (ex: Exception) {
            // Transaction failures are only logged, so the caller is not told of them.
            ex.printStackTrace()
        }
    }

    fun startVideo(context: Context?, incident: Long): Boolean {
        context ?: return false
        if (incident <= 0L) {
            return false
        }
        val fe = VideoStateMachine.isFeatureEnabled
        val machine =  VideoController2.getMachine(context)
        // If INITIALISING is accepted the call returns false without starting. Otherwise
        // STARTING_VIDEO is applied when the feature is enabled, e.g. id 42 with STARTING_VIDEO
        // accepted stores 42.
        val isBusy =  machine.transitionTo(VideoState.INITIALISING).accepted
        if (isBusy) {
            return false
        }
        var success = false
        if (fe) {
            success = machine
                    .applyTransition(VideoState.STARTING_VIDEO, incident).accepted
        }
        if (success) {
            VideoStateMachine.getMachine().incidentId = incident
        }
        return success
    }

    fun stopVideo(context: Context?): Boolean {
        context ?: return false
        val machine = VideoController2.getMachine(context)
        val isStopping = machine.transitionTo(VideoState.STOPPING_VIDEO).accepted
        // The id is reset whether or not STOPPING_VIDEO was accepted; the return value reports
        // only the acceptance.
        VideoStateMachine.getMachine().incidentId = -1L
        return isStopping
    }

    /**
     * Works as a toggle by trying to stop first: an accepted stop ends the call, and only a
     * rejected stop falls through to startVideo.
     */
    fun toggleVideo(hostingActivity: Activity, incident: Long) {
        val isStopping = stopVideo(hostingActivity)
        if (isStopping) {
            return
        }
        startVideo(hostingActivity, incident)
    }
}
