/*
 * Room entity holding a typed string value for a session, keyed by timestamp.
 */
package org.weltalin.android_sdk.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity
data class Extras(override val session: String, val type: String, @PrimaryKey override val timestamp: Long,
                  val value: String) : SessionTimestampEntity {
    /**
     * Takes value before timestamp, unlike the primary constructor, and stores the UUID as a
     * string.
     */
    constructor(session: UUID, type: String, value: String, timestamp: Long): this(session.toString(), type, timestamp, value)
}
