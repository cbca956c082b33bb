/*
 * Sealed serializable entry and exit reactions, each with a name and crossing actions. Being
 * Serializable lets them sit inside GeoFenceDb's persisted snapshot, where the subclass decides
 * Type and the name forms part of the key.
 */
package com.calvelia.nfresponder.apis.features.geofence.model

import com.calvelia.nfresponder.apis.features.policies.model.PolicyFullItem
import java.io.Serializable

sealed class CrossReaction(val name: String, val actions: PolicyFullItem.GeofenceCrossingActions) :
    Serializable {
    class EntryRule(
        name: String,
        geofenceCrossingActions: PolicyFullItem.GeofenceCrossingActions
    ) : CrossReaction(name, geofenceCrossingActions)

    class ExitRule(
        name: String,
        geofenceCrossingActions: PolicyFullItem.GeofenceCrossingActions
    ) : CrossReaction(name, geofenceCrossingActions)
}
