package com.zoho.livechat.android.modules.messages.domain.entities

/** How far a chat's transcript has been loaded: from its start, and up to its newest message. */
data class MessageSyncData(
    val isAllMessagesReceivedFromTop: Boolean,
    val hasMoreDataAvailableAtBottom: Boolean = false,
)
