/*
 * User contact that holds presence, an image and the groups it belongs to; its init sets the type
 * to user.
 */
package com.pelberen.sdk.models.contacts

import com.pelberen.sdk.models.presence.Presence
import com.pelberen.sdk.models.presence.SynchPresenceModel

open class User : Contact() {
    var presence: Presence = Presence()
    var image: String? = null
    val groups: ArrayList<Group> = ArrayList()

    init {
        type = ContactType.user
    }

    fun clearPresence() {
        presence = Presence()
        location = null
    }

    /**
     * Copies the timestamp and the new availability and tags from a sync model; a null
     * availability sets the current one to null.
     */
    fun setSynchPresence(synchPresence: SynchPresenceModel) {
        presence.timestamp = synchPresence.timestamp
        presence.availability = synchPresence.availability?.new
        presence.setPresenceStatusesFromTags(synchPresence.tags?.new)
    }
}
