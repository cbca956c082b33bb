/*
 * Passes the fragment's current chat, which may be null, to CursorUtility to sync the
 * conversation.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.provider.CursorUtility

internal fun ChatFragment.syncChatConversation() {
    CursorUtility.syncConversation(chat)
}
