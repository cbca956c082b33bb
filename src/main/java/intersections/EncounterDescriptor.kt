/*
 * Holds one encounter's start, overall duration, coordinates, address and notes as immutable
 * values.
 */
package intersections

import com.belrorix.apis.intersections.common.Dt

data class EncounterDescriptor(
  val startTime: Long,
  val overallDuration: Dt,
  val lat: Double,
  val lon: Double,
  val address: String,
  val notes: String
)
