/*
 * Fetches session credentials for the configured user and moves the video system to IDLE. If that
 * fails or a stop is under way, it cleans up the session and retries once. A second failure leaves
 * the state NOT_INITIALISED and shows a toast, and audio mode is reset at the end either way.
 */
package com.calvelia.nfresponder.apis.controllers.videocontroller.sequences

import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoState
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore

class InitialisationSequence : VideoSequence() {

    override fun execute(): Boolean {

        if (!isUrgent)
            setState(VideoState.INITIALISING)

        val userDetails = ConfigurationStore.getInstance().userDetails

        var result =
            check("Getting credentials and token",
                driver.fetchSessionCredentials(userDetails.userId).isSuccessful())

            result = (result &&

            check("Set Video System state", setState(VideoState.IDLE))

                    )

        if (shouldAbort()) {

            driver.cleanupSession()

            // Clears the failure flag so that only the retry's checks decide the next shouldAbort;
            // without it, the first failure would still count.
            beginAttempt()

            result = (

            check("Getting credentials and token - again",

                    driver.fetchSessionCredentials(userDetails.userId).isSuccessful()) &&

            check("set state to idle", setState(VideoState.IDLE))

                    )
        }


        if (shouldAbort()) {

            setState(VideoState.NOT_INITIALISED)
            showMessage(R.string.video_not_available)
        }

        if (result) {
            driver.cleanupSession()
        }

        try {
            driver.resetAudioMode()
        }
        catch (e: Exception) {
            // resetting the audio mode is best-effort
        }

        return result

    }
}
