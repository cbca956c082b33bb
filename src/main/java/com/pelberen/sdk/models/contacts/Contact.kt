/*
 * Base contact model for users, groups and cameras, holding identity, flags, profile text,
 * location and a communication mask. Subclasses set type in their init blocks. Equality and
 * hashing depend only on id, so two contacts with the same id match in sets and maps even when
 * their other fields differ.
 */
package com.pelberen.sdk.models.contacts

import android.text.TextUtils
import com.pelberen.sdk.models.entities.CommunicationType
import com.pelberen.sdk.models.location.ExtendLocation

open class Contact(
) {
    var id: String = ""
    var type: ContactType? = ContactType.none
    var uri: String? = null
    var color: String? = null
    var priority = 0

    var isTeamLeader = false
    var isGroupAdmin = false
    var isMuteChat = false
    var isMutePtt = false
    var isEnabledPttLocking = false
    var pttTime = 0

    var role: String? = ""

    var displayName: String? = null
    var info: String? = ""
    var department: String? = ""
    var phone: String? = ""
    var shortCode: String? = ""
    var email: String? = ""

    var permission: String? = ""

    open var location: ExtendLocation? = null
    var isFavorite = false
    var isPinned = false

    var isGroupOnlyBroadcast = false
    var userTypeId: String? = ""

    var pushToAction: String? = ""

    var isMapSupport: Boolean = false

    var communicationType: Int = CommunicationType.none.mask

    override fun equals(other: Any?): Boolean {
        if (other === this) return true

        if (other !is Contact) {
            return false
        }
        return TextUtils.equals(id, other.id)
    }

    /**
     * Hashes id only, matching equals, so changing id while a contact is in a HashSet or used as a
     * map key makes it unfindable.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }
}
