/*
 * Declares a suspending encounter search taking a tolerance in metres and degree-per-metre scales
 * for latitude and longitude.
 */
package intersections

import com.calvelia.nfresponder.apis.features.proximity.intersections.model.Encounters

internal interface EncounterFinder {
  suspend fun findEncounters(
    toleranceMeters: Double,
    latDegPerM: Double,
    lonDegPerM: Double
  ): List<Encounters>
}
