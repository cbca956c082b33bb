/*
 * Defines contact storage on top of EntityDao, with a default snapshot built from getContacts.
 * getContactsSnapshot reads the list once and creates a new instance for each contact, choosing
 * the subclass from its type. It then copies a fixed set of fields onto that instance.
 * Implementations supply reload, getContacts and fetchByIds.
 */
package app.contacts

import app.core.EntityDao
import com.pelberen.sdk.models.contacts.Camera
import com.pelberen.sdk.models.contacts.Contact
import com.pelberen.sdk.models.contacts.ContactType
import com.pelberen.sdk.models.contacts.PreArrangedGroup
import com.pelberen.sdk.models.contacts.TaskGroup
import com.pelberen.sdk.models.contacts.User

interface ContactRepository : EntityDao<Contact> {

    // Returns detached copies of all contacts, keeping each contact's concrete subtype.
    fun getContactsSnapshot(): ArrayList<Contact> {
        val result = arrayListOf<Contact>()
        // An empty list gives an empty snapshot, and the result keeps the order of this list.
        val contacts = getContacts()
        for (contact in contacts) {
            // The subclass is chosen by type, so checks like `is User` or `is Camera` still hold
            // on the copy. Any type not listed here gives a plain Contact.
            val copy: Contact = when (contact.type) {
                ContactType.user -> {
                    User()
                }

                ContactType.camera -> {
                    Camera()
                }

                ContactType.preArranged -> {
                    PreArrangedGroup()
                }

                ContactType.task -> {
                    TaskGroup()
                }

                else -> {
                    Contact()
                }
            }
            // Only the fields assigned below are carried over. A field not in this list, including
            // one that exists only on a subclass, keeps whatever the new instance's constructor
            // gave it.
            copy.id = contact.id
            copy.displayName = contact.displayName
            copy.isMutePtt = contact.isMutePtt
            copy.isMuteChat = contact.isMuteChat
            copy.isMapSupport = contact.isMapSupport
            copy.isFavorite = contact.isFavorite
            copy.isPinned = contact.isPinned
            copy.role = contact.role
            copy.pushToAction = contact.pushToAction
            copy.permission = contact.permission
            copy.department = contact.department
            copy.phone = contact.phone
            copy.email = contact.email
            copy.color = contact.color
            copy.shortCode = contact.shortCode
            copy.pttTime = contact.pttTime
            copy.priority = contact.priority
            copy.info = contact.info
            copy.isEnabledPttLocking = contact.isEnabledPttLocking
            copy.location = contact.location
            copy.isGroupAdmin = contact.isGroupAdmin
            copy.isGroupOnlyBroadcast = contact.isGroupOnlyBroadcast
            copy.userTypeId = contact.userTypeId
            copy.communicationType = contact.communicationType
            // Each copy is a new object, so adding to or removing from the returned list leaves
            // the repository's list unchanged.
            result.add(copy)
        }
        return result
    }

    fun reload()

    fun getContacts(): List<Contact>

    fun fetchByIds(idList: MutableList<String?>)
}
