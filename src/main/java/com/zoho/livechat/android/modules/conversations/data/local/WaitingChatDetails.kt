package com.zoho.livechat.android.modules.conversations.data.local

/** A chat that waits for a bot to answer a trigger: the bot, and whether it was triggered intelligently. */
data class WaitingChatDetails(
    val botId: String?,
    val botName: String?,
    val triggerIntelligently: Boolean,
)
