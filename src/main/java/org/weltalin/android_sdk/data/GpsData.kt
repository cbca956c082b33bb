/*
 * Captures a fuller snapshot of an Android Location than LocationData, adding the elapsed-realtime
 * clock and its uncertainty plus the vertical, speed and bearing accuracy estimates, all keyed by
 * the session string.
 */
package org.weltalin.android_sdk.data

import android.location.Location
import java.util.UUID

data class GpsData(
    override val session: String,
    override val timestamp: Long,

    val latitude: Double,
    val longitude: Double,
    val elapsedRealtimeNs: Long,
    val elapsedRealtimeUncertaintyNs: Double,
    val accuracy: Float,
    val altitude: Double,
    val altitudeAccuracy: Float,
    val speed: Float,
    val speedAccuracy: Float,
    val bearing: Float,
    val bearingAccuracy: Float
) : SessionTimestampEntity {

    /**
     * timestamp is the fix's UTC wall-clock milliseconds from loc.time, while elapsedRealtimeNs
     * keeps the boot-relative monotonic time, so both clocks are stored for the same fix.
     */
    constructor(session: UUID, loc: Location) : this(
        session = session.toString(),
        timestamp = loc.time,
        latitude = loc.latitude,
        longitude = loc.longitude,
        elapsedRealtimeNs = loc.elapsedRealtimeNanos,
        elapsedRealtimeUncertaintyNs = loc.elapsedRealtimeUncertaintyNanos,
        accuracy = loc.accuracy,
        altitude = loc.altitude,
        altitudeAccuracy = loc.verticalAccuracyMeters,
        speed = loc.speed,
        speedAccuracy = loc.speedAccuracyMetersPerSecond,
        bearing = loc.bearing,
        bearingAccuracy = loc.bearingAccuracyDegrees
    )
}
