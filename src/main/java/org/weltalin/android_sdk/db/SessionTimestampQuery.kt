package org.weltalin.android_sdk.db

import org.weltalin.android_sdk.data.SessionTimestampEntity

/**
 * Queries every DAO of session-stamped rows (T) offers, so a session's data can be dropped from
 * each table alike.
 */
interface SessionTimestampQuery<T : SessionTimestampEntity> {
    /** Deletes every row of [session]. */
    suspend fun deleteAllOfSession(session: String)
}
