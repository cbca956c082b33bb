package com.calvelia.nfresponder.apis.features.proximity.intersections.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One sending of stored locations: when it ran, the time of the first location it carried, how
 * many it carried, and whether it went through. Indexed on ts.
 */
@Entity(tableName = "LocationSending",
    indices = [Index("ts")])
data class LocationSentEntry(
    @PrimaryKey(autoGenerate = true) val id: Long,
    @ColumnInfo(name = "ts") val timestamp: Long,
    val firstLocationTs: Long,
    val quantity: Int,
    val success: Boolean
)
