package com.calvelia.nfresponder.apis.controllers.videocontroller.sequences

import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoState
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoStateMachine

/**
 * Tears down the video session and always resets the state machine, even when a driver call
 * throws.
 */
class StopVideoSequence : VideoSequence() {
    companion object {}

    override fun execute(): Boolean {
        // Urgent stops skip the SHUTTING_DOWN state and go straight to teardown.
        if (!isUrgent) {
            setState(VideoState.SHUTTING_DOWN)
        }
        // Each step is best-effort; a failure must not stop the remaining steps.
        try { driver.unpublish() } catch (e: Exception) {}
        try { driver.stopArchive() } catch (e: Exception) {}
        try { driver.resetSession() } catch (e: Exception) {}
        try { driver.releaseResources() } catch (e: Exception) {}
        // Runs even after a driver failure, because the catches above swallow it.
        VideoStateMachine.getMachine().reset()
        return true
    }
}
