/*
 * Tries to bring the video session back after a VideoException, doing more work for a more severe
 * prognosis. Full restart refetches credentials, reconnects and restarts the archive. Reconnection
 * skips the credential fetch, repeating archive only stops and restarts the archive, and
 * non-recoverable gives up at once.
 */
package com.calvelia.nfresponder.apis.controllers.videocontroller.sequences

import android.content.Context
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoDriver
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoException
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore

class RecoverySequence(private val prognosis: VideoException.Prognosis,
                       context: Context, driver: VideoDriver) : BaseVideoSequence(context, driver) {

    override fun execute(): Boolean {

        if (prognosis == VideoException.Prognosis.NON_RECOVERABLE)
            return false

        // Resets the failure flag so checks from before the exception do not count. It always
        // returns true.
        var result = beginAttempt()

        val fullRestart = result && prognosis == VideoException.Prognosis.RECOVERABLE_BY_FULL_RESTART

        if (fullRestart) {

            result =
                check("Getting credentials and token",
                    driver.fetchSessionCredentials(ConfigurationStore.getInstance().userId).isSuccessful())

        }

        val reconnect = result && (fullRestart || prognosis == VideoException.Prognosis.RECOVERABLE_BY_RECONNECTION)

        if (reconnect) {
            driver.cleanupSession()
            result = check("Connecting to session", driver.connectWithToken())
        }

        if (result && (reconnect || prognosis == VideoException.Prognosis.RECOVERABLE_BY_REPEATING_ARCHIVE)) {
            // Any exception from stopping or starting the archive becomes a false result instead
            // of reaching the caller.
            try {
                driver.stopArchive()
                result = check("Creating archive", driver.startArchive())
            }
            catch (e: Exception) {
                result = false
            }
        }

        return result
    }
}
