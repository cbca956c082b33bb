/*
 * Takes the video system from idle to publishing an archive. It starts the worker thread and
 * publisher, makes sure credentials and a connection exist, creates the archive with recovery,
 * then runs a PublishSequence inline on the same context and driver. Each step goes through check,
 * so the first failure or stop request ends the chain and leads to stop().
 */
package com.calvelia.nfresponder.apis.controllers.videocontroller.sequences

import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoState

class VideoArchiveSequence() : VideoSequence() {

    companion object {
        private const val TAG = "OpenTok-VideoArchiveSequence"
    }

    override fun execute(): Boolean {


        // The result passed here is always true, so this step fails only when a stop is already
        // under way.
        val result = check("Starting", true) &&

            check("init publish and session worker", driver.startWorkerThread()) &&

            check("Init publisher", driver.startPublishing(context)) &&

            check("Set Video System State", setState(VideoState.PREPARING_ARCHIVE)) &&

              check(
                  "Check credentials",
                  CredentialsCheckSequence(context, driver).checkCredentials()
              ) &&

            check("Connecting if connection missing",
                driver.isConnected() || driver.connectWithToken()) &&

            check(
                "Create archive",
                ArchiveCreationSequence(context, driver).createArchive()
            )  &&

            check("Setting state to archive ready",
                setState(VideoState.ARCHIVE_READY)) &&

            check("Publish",
                PublishSequence().bind(context, driver).also { it.setIncident(isUrgent, incidentId) }.execute())

        if (shouldAbort())
            stop()

        return result
    }
}
