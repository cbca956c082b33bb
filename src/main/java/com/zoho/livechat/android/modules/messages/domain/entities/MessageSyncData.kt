package com.zoho.livechat.android.modules.messages.domain.entities

/** How far a chat's transcript has been loaded: from its start, and up to its newest message. */
data class MessageSyncData(
    val isAllMessagesReceivedFromTop: Boolean,
    val hasMoreDataAvailableAtBottom: Boolean = false,
) {
    /** What a sync reports: the transcript is now complete from its start. */
    val isSuccessfullySyncedFromTop: Boolean
        get() = isAllMessagesReceivedFromTop
}
