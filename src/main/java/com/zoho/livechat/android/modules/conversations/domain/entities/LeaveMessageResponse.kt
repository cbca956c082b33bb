package com.zoho.livechat.android.modules.conversations.domain.entities

/** The server's answer to a message left while no operator was online: whether it opened a chat, and which. */
data class LeaveMessageResponse(
    val isConversationStarted: Boolean,
    val chatId: String?,
)
