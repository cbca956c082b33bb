/*
 * Runs the same ordered, best-effort teardown as the error path, but enters STOPPING_VIDEO, first
 * refreshes the camera and finishes in IDLE.
 */
package com.calvelia.nfresponder.apis.controllers.videocontroller.sequences

import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoState

class VideoStoppingSequence() : VideoSequence() {


    override fun execute(): Boolean {

        // Once the state machine accepts this change, isStopping becomes true for every other
        // sequence, so their checks start returning false.
        setState(VideoState.STOPPING_VIDEO)

        runStep("before stop publish need to restore default camera", driver::refreshCamera)

        runStep("stopPublisher", driver::unpublish)

        runStep("stopArchive", driver::stopArchive)

        runStep("disconnectSession", driver::cleanupSession)

        runStep("resetAudioMode", driver::resetAudioMode)

        runStep("release publish and session worker", driver::stopWorkerThread)

        setState(VideoState.IDLE)

        return true

    }

    fun runStep(name: String, f: () -> Unit) {
        try {
            f()
        }
        catch (e: Exception) {
            // each step is best-effort; a failure must not stop the remaining steps
        }
    }
}
