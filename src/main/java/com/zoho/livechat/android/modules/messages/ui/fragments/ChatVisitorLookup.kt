/*
 * Finds the fragment's chat by its conversation id and turns it into a VisitorChat, returning null
 * when the lookup finds no chat.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.VisitorChat
import com.zoho.livechat.android.utils.LiveChatUtil

internal fun ChatFragment.getVisitorChat(): VisitorChat? {
    return LiveChatUtil.getChatWithAnyId(chat?.convID)?.let {
        LiveChatUtil.getVisitorChatObject(it)
    }
}
