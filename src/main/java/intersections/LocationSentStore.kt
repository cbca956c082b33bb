/*
 * Declares a suspending save of one LocationSentEntry.
 */
package intersections

import com.calvelia.nfresponder.apis.features.proximity.intersections.model.LocationSentEntry

internal interface LocationSentStore {
  suspend fun saveSentEntry(locationSendEntry: LocationSentEntry)
}
