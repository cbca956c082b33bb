/*
 * Converts an optional XMPP presence payload into a SynchPresenceModel, unwrapping each field's
 * value. A null payload gives null.
 */
package xmpp.presence

import com.pelberen.sdk.models.presence.Change
import com.pelberen.sdk.models.presence.GeoLocationData
import com.pelberen.sdk.models.presence.SynchPresenceModel
import com.pelberen.sdk.services.xmpp.pep.pelbeRenPresence.XmppPelbeRenPresence
import com.pelberen.sdk.models.location.LocationConverter

object PresenceMapper {

    @JvmStatic
    fun fromPresence(presence: XmppPelbeRenPresence?): SynchPresenceModel? {
        if (presence == null) return null

        val model = SynchPresenceModel()

        // A missing timestamp becomes 0L, and missing tasks become an empty list. The other absent
        // fields stay null.
        model.timestamp = presence.timestamp?.value ?: 0L
        model.userId = presence.userId?.value
        model.orgId = presence.orgId?.value
        model.displayName = presence.displayName?.value
        // Availability and tags keep both the previous and the current value. Either can be null.
        model.availability = Change(
            presence.availability?.previous,
            presence.availability?.value
        )
        model.tags = Change(
            presence.tags?.previous,
            presence.tags?.value
        )
        model.tasks = presence.tasks?.value ?: emptyList()
        model.userTypeId = presence.userTypeId?.value

        // Geolocation is set only when a location value is present. Otherwise the model's default
        // is kept.
        presence.location?.value?.let {
            val location = LocationConverter.convert(it)
            model.geoLocation = GeoLocationData.create(location)
        }

        return model
    }
}
