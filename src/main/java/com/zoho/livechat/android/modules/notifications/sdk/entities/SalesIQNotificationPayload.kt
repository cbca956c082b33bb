package com.zoho.livechat.android.modules.notifications.sdk.entities

/** A live chat push notification: what it is about, in which chat, and what it says. */
data class SalesIQNotificationPayload(
    val type: String?,
    val chatId: String?,
    val title: String?,
    val message: String?,
    val senderName: String?,
    val badgeCount: Int?,
    val data: Map<String, String>,
)
