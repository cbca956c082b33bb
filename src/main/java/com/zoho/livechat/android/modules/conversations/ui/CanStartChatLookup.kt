package com.zoho.livechat.android.modules.conversations.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * Looks up [SalesIQChat] by any id
 */
private suspend fun findChatWithAnyId(chatId: String) = LiveChatUtil.getChatWithAnyId(chatId)
