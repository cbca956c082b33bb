/*
 * Looks up a chat by its chat id through LiveChatUtil.getChat.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

suspend fun fetchChat(chid: String): SalesIQChat? = LiveChatUtil.getChat(chid)
