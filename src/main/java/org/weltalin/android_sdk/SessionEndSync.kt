/*
 * Logs with the given id, then hands a finished session to the SDK to end it.
 */
package org.weltalin.android_sdk

import java.util.UUID
import org.weltalin.android_sdk.db.SessionInfo
import org.weltalin.android_sdk.util.log

private class SessionEndSync(private val guuid: UUID, private val sdk: WeltalinSdk) {
    suspend operator fun invoke(item: SessionInfo) {
        log("$guuid DSTART: SYNC END SESSION")
        sdk.endFinishedSession(item)
    }
}
