/*
 * Holds one conversation's display data, unread count and dates, with the numeric id also exposed
 * as a string.
 */
package com.pelberen.sdk.models.chat

import java.util.Date

class ChatConversation {
    var id: Long? = null
    var displayName: String? = null
    var imageUri: String? = null
    var participantId: String? = null
    var unreadMessages: Long = 0
    var lastUpdatedDate: Date? = null
    var firstUpdatedDate: Date? = null
    var groupMembersCount = 0
    var joinToMucSubDate: Date? = null

    /**
     * Null when id is null; otherwise the decimal text of id, so 42 gives "42".
     */
    val stringId: String?
        get() = id?.toString()
}
