/*
 * Mutable holder for one chat message: its ids, direction, delivery state, text, attachment,
 * sender, call log, location and owning conversation. Every field is a plain property with a
 * default, so callers fill it in step by step and nothing checks that the fields agree.
 */
package com.pelberen.sdk.models.chat

import android.location.Location
import com.pelberen.sdk.models.CallLog
import com.pelberen.sdk.models.contacts.MucAffiliation
import java.util.Date
import org.jivesoftware.smack.packet.Message

class ChatMessage : BaseChatMessage() {
    var id: Long? = null
    /**
     * Computed on each read from id, so it is null until id is set; an id of 42 gives "42".
     */
    val stringId
        get() = id?.toString()
    var externalId: String? = null
    var threadId: String? = null
    var isUnreadMessage = true
    var isOutGoing = false
    var isForward = false
    var isSelected = false
    var state: ChatConversationMessageState? = ChatConversationMessageState.Created
    var displayCounter = 0
    var receiveCounter = 0
    var groupChatMarkerStatus: ChatMarkerStatuses? = ChatMarkerStatuses()
    var date: Date? = null
    var type = 0
    var chatConversationId: String? = null
    var isPlaying = false
    var currentPosition = 0
    var splashMessageState: SplashMessageState? = SplashMessageState.none
    var isSplash = false
    var message: String? = null
    var chatAttachment: ChatAttachment? = null
    var fromId: String? = null
    var fromDisplayName: String? = null
    var affiliation: MucAffiliation? = null
    var playBackMessages: ArrayList<ChatMessage>? = null

    var callLog: CallLog? = null

    var bodies: Set<Message.Body>? = null

    var location: Location? = null

    var chatConversation: ChatConversation? = null
}
