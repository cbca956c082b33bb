/*
 * Extension helpers on Location for age, debug text, an extras-backed real timestamp, equality,
 * range checks and coordinate text.
 */
package location.geo

import android.location.Location
import android.os.Bundle
import com.calvelia.nfresponder.apis.model.location.locationdrivers.LocationDriver
import ws.formatCoordinate

// Returns the age of this location in milliseconds
fun Location.ageMillis(): Long {
    return System.currentTimeMillis() - time
}

// Returns a one-line summary of this location's provider, coordinates, accuracy and timestamps
fun Location.toDebugString(): String {
    return "provider=$provider, lat=$latitude, lon=$longitude, acc=${accuracy}m " +
            "t=${IsoTimestampFormatter.format(time)} age=${ageMillis()} real=${LocationDriver.isSynthetic(this)}"
}

/**
 * Kept under extras key "RealTimeStamp"; reading yields -1 when extras are null or the key is
 * missing.
 */
var Location.realTimeStamp: Long
    get() = extras?.getLong("RealTimeStamp", -1L) ?: -1L
    set(value) {
        safeExtras.putLong("RealTimeStamp", value)
    }

/**
 * Attaches a new empty Bundle when extras are null, so the setter can write.
 */
val Location.safeExtras: Bundle get() = extras ?: Bundle().also { extras = it }

/**
 * Compares exact latitude and longitude doubles; a null other yields false.
 */
fun Location.isSameLocation(other: Location?): Boolean = other?.let { this.latitude == other.latitude && this.longitude == other.longitude } == true

val Location.isValid: Boolean get() = longitude in -180.0..180.0 && latitude in -90.0..90.0

fun Location.toCoordString(separator: String = ", "): String =
    "${latitude.formatCoordinate(4)}$separator${longitude.formatCoordinate(4)}"
