package com.calvelia.nfresponder.apis.features.proximity.intersections.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Composite index on (ts, lat, lon). Editing it changes the schema, so the database version must
 * change too.
 */
@Entity(tableName = "Locations",
    indices = [Index("ts", "lat", "lon")])
data class LocationEntry(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val ts: Long,
    val lat: Double,
    val lon: Double,
    val provider: String,
    val accuracy: Float,
    val outsidePerimeter: Boolean,
    val stateColour: Int
)
