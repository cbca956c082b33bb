package com.zoho.livechat.android.modules.messages.domain.entities

/** What the visitor can do with a message from its actions sheet. */
enum class MessageAction {
    Reply,
    Edit,
    Delete,
    Copy,
    Retry,
}
