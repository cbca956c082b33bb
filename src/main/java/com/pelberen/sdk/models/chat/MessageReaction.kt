/*
 * One sender's emoji reaction to a message; the no-argument constructor leaves all three ids
 * empty.
 */
package com.pelberen.sdk.models.chat

import java.util.Date

data class MessageReaction(
    var messageId: String,
    var senderId: String,
    var reactionEmoji: String,
    var senderDisplayName: String? = null,
    var timestamp: Date = Date()
) {
    constructor() : this("", "", "")
}
