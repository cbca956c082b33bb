/*
 * Logs a session-end failure and its stack trace, then rethrows the same exception to the caller.
 */
package org.weltalin.android_sdk

import java.util.UUID

import org.weltalin.android_sdk.util.log

suspend fun handleSessionEndError(guuid: UUID, e: Throwable) {
    log("$guuid DSTART: IN END SESSION EXCEPT")
    e.printStackTrace()
    throw e
}
