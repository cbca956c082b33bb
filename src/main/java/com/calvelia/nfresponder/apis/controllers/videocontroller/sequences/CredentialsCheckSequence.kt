/*
 * Makes sure the driver holds session credentials, fetching them for the configured user only when
 * none are present.
 */
package com.calvelia.nfresponder.apis.controllers.videocontroller.sequences

import android.content.Context
import app.net.ApiResponse
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoDriver
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore

class CredentialsCheckSequence(context: Context, driver: VideoDriver) :
    BaseVideoSequence(context, driver) {

    override fun execute(): Boolean {
        return checkCredentials()
    }

    fun checkCredentials(): Boolean {

        // If credentials already exist, no request is made and check is never called, so this path
        // cannot record a failure.
        return (driver.hasSessionCredentials() ||
                check("Requesting session & token", fetchCredentials().isSuccessful()))

    }

    private fun fetchCredentials(): ApiResponse {
        return driver.fetchSessionCredentials(ConfigurationStore.getInstance().userId)
    }

}
