/*
 * Looks up a chat by chat id, the same call fetchChat makes.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

suspend fun fetchChatById(chid: String): SalesIQChat? = LiveChatUtil.getChat(chid)
