/*
 * Reports whether a crossing indication differs from the last one kept for its id. When disabled,
 * it reports every status as changed and stores nothing.
 */
package geofence.alert

import com.calvelia.nfresponder.apis.features.geofence.util.GeoFenceEngine.CrossingIndication

class StatusDeduplicator(
    private val enabled: Boolean,
) {
    private val lastStatuses = HashMap<String, CrossingIndication>()

    fun recordStatus(currentStatus: CrossingIndication): Boolean {
        if (!enabled) {
            return true
        }
        // A first-seen id is compared against Unrecognised(id), so that status alone reads as
        // unchanged.
        val last = lastStatuses[currentStatus.id] ?: CrossingIndication.Unrecognised(currentStatus.id)
        val changed = (last != currentStatus)
        if (changed) {
            lastStatuses[currentStatus.id] = currentStatus
        }
        return changed
    }

    companion object
}
