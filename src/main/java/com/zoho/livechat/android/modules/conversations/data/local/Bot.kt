package com.zoho.livechat.android.modules.conversations.data.local

/** A bot of the app's live chat, the event that starts it, and the app actions it answers to. */
data class Bot(
    val id: String?,
    val name: String?,
    val triggerType: String?,
    val customActions: List<String> = emptyList(),
)
