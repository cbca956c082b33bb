/*
 * Starts an archive through the driver. If the driver throws a VideoException, its prognosis goes
 * to RecoverySequence, and that sequence's result is returned instead.
 */
package com.calvelia.nfresponder.apis.controllers.videocontroller.sequences

import android.content.Context
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoDriver
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoException

class ArchiveCreationSequence(context: Context, driver: VideoDriver) :
    BaseVideoSequence(context, driver) {

    companion object {}

    override fun execute(): Boolean {
        return createArchive()
    }

    fun createArchive(): Boolean {

        var createArchive = false

        try {

            // A false return from startArchive only makes check record a failure. Recovery runs
            // only when a VideoException is thrown.
            createArchive = check("Creating archive", driver.startArchive())

        }
        catch (e: VideoException) {

            createArchive = RecoverySequence(
                e.prognosis,
                context,
                driver).execute()
        }

        return createArchive
    }
}
