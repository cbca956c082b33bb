/*
 * Describes one stored location fix as a row of the Locations table, using short column names and
 * a composite index over ts, lat and lon in that order.
 */
package com.calvelia.nfresponder.apis.features.proximity.intersections.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "Locations",
    indices = [Index("ts", "lat", "lon")])
data class LocationEntry(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val locationId: Long,
    @ColumnInfo(name = "ts") val timestamp: Long,
    @ColumnInfo(name = "lat") val latitude: Double,
    @ColumnInfo(name = "lon") val longitude: Double,
    val provider: String,
    val accuracy: Float,
    val outsidePerimeter: Boolean,
    val stateColour: Int
)
