/*
 * A runtime exception that carries an API response and a prognosis telling callers how, or
 * whether, video work can recover.
 */
package com.calvelia.nfresponder.apis.controllers.videocontroller

import app.net.ApiResponse

class VideoException(private val resultCode: ApiResponse, val prognosis: Prognosis) : RuntimeException() {

    enum class Prognosis {
        NON_RECOVERABLE,
        RECOVERABLE_BY_FULL_RESTART,
        RECOVERABLE_BY_REPEATING_ARCHIVE,
        RECOVERABLE_BY_RECONNECTION
    }
}
