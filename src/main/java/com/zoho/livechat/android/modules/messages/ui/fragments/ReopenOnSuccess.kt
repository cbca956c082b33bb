/*
 * After a successful reopen, loads the visitor chat on the IO dispatcher and stores it on the
 * conversation as a success result.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.modules.conversations.ui.ConversationsHelper
import conversations.entities.Result2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatFragment.reopenOnSuccess() {
    withContext(Dispatchers.IO) {
        getVisitorChat()
    }?.let { visitor ->
        val convId = chat?.convID ?: return
        ConversationsHelper.updateConversation(
            convId,
            Result2.success(visitor)
        )
    }
}
