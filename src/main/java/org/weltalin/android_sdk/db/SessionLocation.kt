/*
 * Room entity caching one server location per API key, with overlay maps and pors kept as JSON
 * text so the table needs no extra columns for them.
 */
package org.weltalin.android_sdk.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.weltalin.android_sdk.Por
import org.weltalin.android_sdk.ServerLocation

/**
 * The composite key lets the same location id exist once under each API key. The apiKey index
 * serves the per-key lookups.
 */
@Entity(tableName = "session_location", primaryKeys = ["apiKey","id"])
data class SessionLocation(
    @ColumnInfo(index=true)
    val apiKey: String,
    val id: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val customerId: String,
    val maps: String? = null,
    val por:String? = null,
) {
    // maps and pors are stored as JSON strings
    constructor(ki: KeyInfo, loc: ServerLocation) : this(
        ki.apiKey,
        loc.id,
        loc.name,
        loc.point.latitude,
        loc.point.longitude,
        loc.customerId,
        loc.maps?.let { Json.encodeToString<List<MapOverlay>>(it) },
        loc.pors?.let { Json.encodeToString<List<Por>>(it) }
    )
}
