package com.calvelia.nfresponder.apis.controllers.videocontroller.sequences

import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoState
import com.calvelia.nfresponder.apis.utils.threading.FuturePromise

class PublishSequence : VideoSequence() {

    /**
     * Held so cancel() can end the publish wait. It is null outside execute().
     */
    private var promise2: FuturePromise<Boolean>? = null

    override fun cancel() {
        super.cancel()
        promise2?.cancel(false)
    }

    override fun execute(): Boolean {

        promise2 = FuturePromise.create()

        val result = (

            check ("Incident ID check", incidentId >= 0) &&

            check("Set state", setState(VideoState.PUBLISHING)) &&

            check("Associate", driver.setArchiveToIncident(incidentId)) &&

            check("Publish", driver.awaitPublish(promise2!!)) &&

            check("Set state to recording", setState(VideoState.RECORDING_VIDEO))

        )

        // Failure, or a stop in progress, moves to STOPPING_VIDEO.
        if (shouldAbort())
            stop()

        promise2 = null

        return result
    }
}
