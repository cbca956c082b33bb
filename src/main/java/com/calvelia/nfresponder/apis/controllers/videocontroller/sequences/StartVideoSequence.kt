/*
 * Takes a video session to recording by running driver steps in a fixed order joined with &&, so
 * the first failing check skips every later step. An abort request is checked once after setup and
 * once after the chain. A promise is created for each run, handed to the publish step and
 * cancelled by cancel().
 */
package com.calvelia.nfresponder.apis.controllers.videocontroller.sequences

import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoState
import com.calvelia.nfresponder.apis.utils.threading.FuturePromise

class StartVideoSequence : VideoSequence() {
    private var publishPromise: FuturePromise<Boolean>? = null

    /**
     * Each read asks the driver to connect again, so it is read only once, inside the chain after
     * the credentials check.
     */
    private val isDriverConnected: Boolean
        get() = driver.connectWithToken()

    override fun cancel() {
        super.cancel()
        publishPromise?.cancel(false)
    }

    override fun execute(): Boolean {
        publishPromise = FuturePromise.create()
        val setupState = check("IncidentId check", incidentId > 0) && check("Set state to starting video", setState(VideoState.STARTING_VIDEO))

        if (shouldAbort()) {
            cancel()
            return false
        }

        val result = (setupState

            && check("init publish and session worker", driver.startWorkerThread())
            && check("InitPublisher", driver.startPublishing(context))
            && check("Check credentials", CredentialsCheckSequence(context, driver).checkCredentials())
            && check("Driver connect to session if not", isDriverConnected)
            && check("Creating archive", ArchiveCreationSequence(context, driver).createArchive())

            && check("Associate with incident", driver.setArchiveToIncident(incidentId))
            && check("Publish", driver.awaitPublish(publishPromise!!))
            && check("Set State", setState(VideoState.RECORDING_VIDEO))
                )

        // An abort raised during the chain still stops the session, but the chain's own result is
        // returned unchanged.
        if (shouldAbort()) {
            stop()
        }
        publishPromise = null
        return result
    }
}
