/*
 * Links the archive to the current incident and waits for the driver to publish, passing through
 * PUBLISHING to RECORDING_VIDEO. A failed step or a stop ends the chain and calls stop().
 */
package com.calvelia.nfresponder.apis.controllers.videocontroller.sequences

import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoState
import com.calvelia.nfresponder.apis.utils.threading.FuturePromise

class PublishSequence : VideoSequence() {

    private var publishPromise: FuturePromise<Boolean>? = null

    override fun cancel() {
        super.cancel()
        // Cancels the promise given to awaitPublish. The field is null outside execute, so a
        // cancel then only runs the base no-op.
        publishPromise?.cancel(false)
    }

    override fun execute(): Boolean {

        publishPromise = FuturePromise.create()

        val result = (

            check ("Incident ID check", incidentId >= 0) &&

            check("Set state", setState(VideoState.PUBLISHING)) &&

            check("Associate", driver.setArchiveToIncident(incidentId)) &&

            check("Publish", driver.awaitPublish(publishPromise!!)) &&

            check("Set state to recording", setState(VideoState.RECORDING_VIDEO))

        )

        if (shouldAbort())
            stop()

        publishPromise = null

        return result
    }
}
