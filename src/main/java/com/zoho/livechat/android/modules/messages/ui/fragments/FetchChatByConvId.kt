/*
 * Looks up a chat from a conversation id via LiveChatUtil.getChatFromConvID; the result may be
 * null.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

suspend fun fetchChatByConvId(convId: String): SalesIQChat? = LiveChatUtil.getChatFromConvID(convId)
