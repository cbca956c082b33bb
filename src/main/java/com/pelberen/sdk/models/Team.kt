/*
 * Plain mutable team record; id starts as an empty string, and every other field starts null until
 * it is assigned.
 */
package com.pelberen.sdk.models

import com.pelberen.sdk.models.contacts.Contact

class Team {
    var id: String = ""
    var availableTaskStatuses: List<String>? = null
    var createdAt: String? = null
    var name: String? = null
    var organizationId: String? = null
    var teamContacts: List<Contact>? = null
    var teamMembers: List<String>? = null
    var updatedAt: String? = null
}
