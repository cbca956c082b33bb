/*
 * Records a failed chat reopen on the conversation as a ChatError.Failure that carries the error
 * code and message.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.modules.conversations.ui.ConversationsHelper
import conversations.entities.ChatError
import conversations.entities.Result2

internal suspend fun ChatFragment.reopenOnError(errorCode: Int, message: String?) {
    // Both chat and convID are asserted non-null, so callers must check convID first.
    ConversationsHelper.updateConversation(
        chat!!.convID!!,
        Result2.error(ChatError.Failure(errorCode, message))
    )
}
