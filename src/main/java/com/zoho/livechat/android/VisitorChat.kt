package com.zoho.livechat.android

/** A chat as the app's own code sees it, reported to its chat listeners and start-chat callbacks. */
data class VisitorChat(
    val chatId: String?,
    val conversationId: String?,
    val visitorId: String?,
    val question: String?,
    val departmentName: String?,
    val attenderName: String?,
    val attenderEmail: String?,
    val attenderId: String?,
    val status: Int,
    val unreadCount: Int,
    val queuePosition: Int,
    val lastMessageTime: Long,
)
