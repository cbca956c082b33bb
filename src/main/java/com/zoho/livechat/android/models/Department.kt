package com.zoho.livechat.android.models

/** A department of the app's live chat, which chats can be sent to while it is available. */
data class Department(
    val id: String?,
    val name: String?,
    val isAvailable: Boolean,
)
