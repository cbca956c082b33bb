/*
 * Room entity storing one detected activity's type and confidence for a session, keyed by its
 * timestamp.
 */
package org.weltalin.android_sdk.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.android.gms.location.DetectedActivity

@Entity
data class ActivityData (
    override val session: String,
    @PrimaryKey override val timestamp: Long,
    val type: Int,
    val confidence: Int
): SessionTimestampEntity {
    /**
     * Stamps the current wall-clock milliseconds, so two activities recorded in the same
     * millisecond share a primary key.
     */
    constructor(session: String, activity: DetectedActivity):
            this(session, System.currentTimeMillis(), activity.type, activity.confidence)
}
