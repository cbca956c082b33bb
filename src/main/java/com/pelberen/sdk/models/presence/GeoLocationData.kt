/*
 * Builds the geolocation payload from an ExtendLocation. Its numeric fields are rounded with
 * BigDecimal HALF_UP so serialized values carry a fixed number of decimals. SynchLocationModel and
 * SynchPresenceModel obtain it only through create.
 */
package com.pelberen.sdk.models.presence

import com.google.gson.annotations.SerializedName
import com.pelberen.sdk.models.location.ExtendLocation
import java.math.BigDecimal
import java.math.RoundingMode

class GeoLocationData {
	@SerializedName("timestamp")
	var timestamp: Long = 0

	@SerializedName("accuracy")
	var accuracy: Double = 0.0

	@SerializedName("alt")
	var alt: Double = 0.0

	@SerializedName("lat")
	var lat: Double = 0.0

	@SerializedName("long")
	var lon: Double = 0.0

	@SerializedName("building")
	var building: String? = null

	@SerializedName("floor")
	var floor: String? = null

	companion object {
		/**
		 * Creates a GeoLocationData from an ExtendLocation.
		 * Returns null if location is null or has empty coordinates (0,0).
		 */
		@JvmStatic
		fun create(location: ExtendLocation?): GeoLocationData? {
			if (location == null) return null
			if (location.latitude == 0.0 && location.longitude == 0.0) return null

			return GeoLocationData().apply {
				timestamp = location.time
				// Rounding starts from the double's decimal string, not its binary value, so a
				// latitude of 12.3456785 becomes 12.345679.
				accuracy = BigDecimal(location.accuracy.toString()).setScale(6, RoundingMode.HALF_UP).toDouble()
				alt = BigDecimal(location.altitude.toString()).setScale(6, RoundingMode.HALF_UP).toDouble()
				lat = BigDecimal(location.latitude.toString()).setScale(6, RoundingMode.HALF_UP).toDouble()
				// Longitude keeps seven decimals while the others keep six, so 98.76543215 becomes
				// 98.7654322.
				lon = BigDecimal(location.longitude.toString()).setScale(7, RoundingMode.HALF_UP).toDouble()
				// A missing building or floor becomes an empty string rather than null.
				building = location.buildingId?.toString() ?: ""
				floor = location.floor?.toString() ?: ""
			}
		}
	}
}
