/*
 * Three registration states, each carrying a numeric index and an Android string resource id
 * rather than message text.
 */
package com.calvelia.nfresponder.apis.features.channels.model

import com.calvelia.nfresponder.apis.R

enum class RegistrationStatus(private val index: Int, private val message: Int) {
    Unregistered(
        index = 0,
        message = R.string.error
    ),
    Registered(
        index = 1,
        message = R.string.ok
    ),

    Unauthorized(
        index = 2,
        message = R.string.offlineSuccessBody
    ),
}
