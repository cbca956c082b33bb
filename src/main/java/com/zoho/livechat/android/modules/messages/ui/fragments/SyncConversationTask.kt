/*
 * Syncs the fragment's current chat through CursorUtility, and SendMessageTask calls it on the IO
 * dispatcher.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.provider.CursorUtility

internal class SyncConversationTask(private val fragment: ChatFragment) {

    suspend fun run() {
        CursorUtility.syncConversation(fragment.chat)
    }
}
