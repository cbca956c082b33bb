package com.calvelia.nfresponder.apis.model.location

import android.location.Location
import org.json.JSONException
import org.json.JSONObject

/**
 * A position the user set by hand, reported instead of the device's own fixes while it is in use.
 * It is stored in preferences as the JSON that [serialize] writes.
 */
class FixedLocation(location: Location) : Location(location) {

    fun isValid(): Boolean =
        latitude in -90.0..90.0 && longitude in -180.0..180.0 && !(latitude == 0.0 && longitude == 0.0)

    /**
     * A fixed location is in use for as long as it holds a valid position.
     */
    fun isActive(): Boolean = isValid()

    companion object {
        private const val PROVIDER = "fixed"
        private const val LATITUDE = "latitude"
        private const val LONGITUDE = "longitude"
        private const val TIME = "time"

        fun serialize(location: Location): String =
            JSONObject()
                .put(LATITUDE, location.latitude)
                .put(LONGITUDE, location.longitude)
                .put(TIME, location.time)
                .toString()

        /**
         * Null for an empty or unreadable value.
         */
        fun parse(value: String?): FixedLocation? {
            if (value.isNullOrBlank()) return null
            return try {
                val json = JSONObject(value)
                if (!json.has(LATITUDE) || !json.has(LONGITUDE)) return null
                val location = Location(PROVIDER).apply {
                    latitude = json.getDouble(LATITUDE)
                    longitude = json.getDouble(LONGITUDE)
                    time = json.optLong(TIME, 0L)
                }
                FixedLocation(location)
            } catch (e: JSONException) {
                null
            }
        }

        fun fromString(value: String?): FixedLocation? = parse(value)
    }
}
