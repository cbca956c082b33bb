/*
 * Reduces an Android Location to its basic position, motion and provider fields, tagged with the
 * session id as a string.
 */
package org.weltalin.android_sdk.data

import android.location.Location
import java.util.UUID

/**
 * Data class for location data.
 *
 * This is an abstraction over android.location.Location
 */
data class LocationData(
    override val session: String,
    override val timestamp: Long,

    val accuracy: Float,
    val altitude: Double,
    val longitude: Double,
    val latitude: Double,
    val speed: Float,
    val bearing: Float,
    val provider: String?
) : SessionTimestampEntity {

    /**
     * timestamp is the fix's UTC milliseconds from loc.time, and provider stays nullable because
     * the platform getter's result is stored as is.
     */
    constructor(session: UUID, loc: Location) : this(
        session = session.toString(),
        timestamp = loc.time,
        accuracy = loc.accuracy,
        altitude = loc.altitude,
        longitude = loc.longitude,
        latitude = loc.latitude,
        speed = loc.speed,
        bearing = loc.bearing,
        provider = loc.provider,
    )
}
