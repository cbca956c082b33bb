/*
 * Sends an edited message's content, the chat's visitor id and chid through
 * UpdateMessageExtrasUseCase, and reports the result to a ReopenChatCallback for that message.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import messageusecases.UpdateMessageExtrasUseCase
import com.zoho.livechat.android.modules.messages.domain.entities.Message

internal fun ChatFragment.updateEditedMessage(message: Message) {
    // The input field is cleared before the request runs, so it is empty even if the update fails.
    setMessageText(chatViewHolder.msgEditText, "")
    UpdateMessageExtrasUseCase(
        message.content, chat?.visitorid, message.id, chat?.chid,
        ReopenChatCallback(this, message)
    ).execute()
}
