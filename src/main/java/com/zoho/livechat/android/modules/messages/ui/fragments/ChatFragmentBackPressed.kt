/*
 * Saves the current asset details state into the caller's counter, then sets the chat's unread
 * count to zero unless GDPR chat consent is still required.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlin.jvm.internal.Ref

internal suspend fun ChatFragment.markChatAsRead(counter: Ref.IntRef) {
    counter.element = ZohoLiveChat.AssetDetailsState.getCurrentState()
    if (!LiveChatUtil.requireChatGDPRConsent()) {
        getChatViewModel().updateUnreadCount(getChat()!!.chid, 0)
    }
}
