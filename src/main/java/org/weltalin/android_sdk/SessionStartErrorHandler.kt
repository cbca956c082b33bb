/*
 * Logs and prints an error from the session-start flow, then rethrows it, so the error still ends
 * the flow; the collector goes unused.
 */
package org.weltalin.android_sdk

import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector
import org.weltalin.android_sdk.db.SessionInfo
import org.weltalin.android_sdk.util.log

private class SessionStartErrorHandler(private val guuid: UUID) {
    suspend operator fun invoke(collector: FlowCollector<SessionInfo>, e: Throwable) {
        log("$guuid DSTART: IN START SESSION EXCEPT")
        e.printStackTrace()
        throw e
    }
}
