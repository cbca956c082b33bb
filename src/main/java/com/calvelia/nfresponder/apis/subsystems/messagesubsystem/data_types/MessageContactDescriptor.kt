/*
 * Builds a user or group contact from contact-list JSON and makes it comparable and hashable. Type
 * maps between two numeric schemes: contactListId, used when parsing here, and sendingId, which
 * OutgoingMessage.RecipientEntry writes. equals and hashCode use only contactId and type.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types

import org.json.JSONObject
import util.NameOrdering
import util.ifNullOrEmpty

class MessageContactDescriptor(json: JSONObject) : Comparable<MessageContactDescriptor> {
    /**
     * For example, a JSON Type of 32 yields GROUP, which is later sent as 2; unknown ids give
     * null.
     */
    enum class Type(val sendingId: Int, private val contactListId: Int) {
        USER(1, 2), GROUP(2, 32);

        companion object TypeLookup {
            fun fromContactListId(contactListId: Int): Type? {
                for (type in entries) {
                    if (type.contactListId == contactListId) return type
                }
                return null
            }

            fun fromSendingId(sendingId: Int): Type? {
                for (type in entries) {
                    if (type.sendingId == sendingId) return type
                }
                return null
            }
        }
    }

    val value: String = json.optString("Value", "")
    val name: String
    val pictureUrl: String = json.optString("PictureUrl", "")
    val type: Type? = Type.fromContactListId(json.optInt("Type", -1))
    val contactId: Long = json.optLong("id", -1)
    private val unitId: Long = json.optLong("UnitId", -1)

    init {
        // USER reads UserName, while GROUP and a null type both read UnitName, with value passed
        // to ifNullOrEmpty as the alternative.
        name = ifNullOrEmpty(
            json.optString(if (type == Type.USER) "UserName" else "UnitName", ""),
            value
        )
    }

    /**
     * The same contactId and type give 0. Otherwise names are compared only when both are
     * non-empty, and values break a tie only when NameOrdering.isOrdered(other.value, value)
     * holds; if neither applies, 0 remains.
     */
    override fun compareTo(other: MessageContactDescriptor): Int {
        if (other === this) return 0
        if (contactId == other.contactId && type == other.type) return 0
        var orderAmount = 0
        if (other.name.isNotEmpty() && name.isNotEmpty()) orderAmount =
            name.compareTo(other.name)
        if ((orderAmount == 0) && (NameOrdering.isOrdered(other.value, value))) {
            orderAmount = value.compareTo(other.value)
        }
        return orderAmount
    }

    override fun hashCode(): Int {
        var result = type?.hashCode() ?: 0
        result = 31 * result + contactId.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MessageContactDescriptor) return false

        return contactId == other.contactId && type == other.type
    }
}
