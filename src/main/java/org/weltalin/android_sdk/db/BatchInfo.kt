/*
 * Pairs each stored batch row with the SessionInfo whose id equals its session_id column.
 */
package org.weltalin.android_sdk.db

import androidx.room.Embedded
import androidx.room.Relation

data class BatchInfo(
        @Embedded
        val batch: Batches,
        @Relation(
                parentColumn = "session_id",
                entityColumn = "id"
        )
        val session: SessionInfo
)
