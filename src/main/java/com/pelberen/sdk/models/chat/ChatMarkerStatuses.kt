/*
 * Keeps marker state per string key in a map, each entry pairing a message state with an optional
 * change date.
 */
package com.pelberen.sdk.models.chat

import java.util.Date
import java.util.HashMap

class ChatMarkerStatuses {
    var stringReadFrom: String? = null
    var groupChatMarkerStatus: HashMap<String, ChatMarkerStatus> = HashMap()

    class ChatMarkerStatus(val dateOfChange: Date? = null, val state: ChatConversationMessageState)
}
