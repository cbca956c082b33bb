/*
 * Tears the video session down after an error: it unpublishes, stops the archive, cleans up the
 * session, resets audio and releases the worker thread, between the HANDLING_ERROR and AFTER_ERROR
 * states. It always returns true.
 */
package com.calvelia.nfresponder.apis.controllers.videocontroller.sequences

import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoState

class VideoErrorSequence() : VideoSequence() {

    override fun execute(): Boolean {

        setState(VideoState.HANDLING_ERROR)

        runStep("stopPublisher", driver::unpublish)

        runStep("stopArchive", driver::stopArchive)

        runStep("disconnectSession", driver::cleanupSession)

        runStep("resetAudioMode", driver::resetAudioMode)

        runStep("release publish and session worker", driver::stopWorkerThread)

        setState(VideoState.AFTER_ERROR)

        return true


    }

    /**
     * Catches only Exception, so an Error still propagates and skips the remaining steps.
     */
    fun runStep(name: String, f: () -> Unit) {
        try {
            f()
        }
        catch (e: Exception) {
            // each step is best-effort; a failure must not stop the remaining steps
        }
    }
}
