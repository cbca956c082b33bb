/*
 * Wraps any payload with a session string and a timestamp so it satisfies SessionTimestampEntity.
 */
package org.weltalin.android_sdk.data

import java.util.UUID

class SessionTimestampData<Data>(
    override val session: String,
    override val timestamp: Long,
    val data: Data
) : SessionTimestampEntity {
    constructor(session: UUID, timestamp: Long, data: Data) : this(
        session.toString(),
        timestamp,
        data
    )
}
