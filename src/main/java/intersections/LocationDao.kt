/*
 * Declares storage for location entries: insertion, queries by time and by recency, a total
 * distance, a range search around an incident point, and removal of older entries.
 */
package intersections

import com.calvelia.nfresponder.apis.features.proximity.intersections.model.LocationEntry

internal interface LocationDao {
  suspend fun insertLocation(locationEntry: LocationEntry)
  suspend fun getLocationsSince(timeStamp: Long): List<LocationEntry>
  suspend fun getRecentLocations(amount: Int): List<LocationEntry>
  /**
   * Nullable, so callers must handle the case where no total is available.
   */
  suspend fun getTotalDistance(): Double?
  fun getLocationsInRange(
    startTime: Long,
    endTime: Long,
    incidentLat: Double,
    incidentLon: Double,
    perimeterSize: Double,
    latDegPerMeter: Double,
    lonDegPerMeter: Double
  )
  : List<LocationEntry>
  suspend fun deleteOlderThan(refTime: Long)
}
