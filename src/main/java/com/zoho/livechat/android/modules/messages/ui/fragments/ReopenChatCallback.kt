/*
 * Relays the result of a chat-opening request for one message back to ChatFragment. Completion
 * clears the view model's in-progress flag and starts the chat callback. Success and error each
 * launch a coroutine in the fragment's lifecycleScope that updates the conversation.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import androidx.lifecycle.lifecycleScope
import api.ChatCallback
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.launch

class ReopenChatCallback(
    private val fragment: ChatFragment,
    private val message: Message
) : ChatCallback {
    override fun onComplete() {
        fragment.chatViewModel.isChatOpeningApiInProgress = false
        // Falls back to the message's acknowledgement key while the chat has no conversation id yet
        val chatId = fragment.chat?.convID ?: message.acknowledgementKey ?: ""
        // If both convID and acknowledgementKey are null, an empty string is passed as the chat
        // id.
        fragment.chatViewModel.invokeStartChatCallbackAsync(chatId)
    }

    override fun onError(chatId: String?, errorCode: Int, errorMessage: String?) {
        // reopenOnError asserts convID with !!, so it is launched only when a conversation id
        // exists.
        if (fragment.chat?.convID != null) {
            fragment.lifecycleScope.launch {
                fragment.reopenOnError(errorCode, errorMessage)
            }
        }
        // Runs outside the coroutine, so the error is shown at once, with or without a
        // conversation id.
        fragment.showErrorForChat(chatId, errorCode)
    }

    override fun onSuccess() {
        fragment.lifecycleScope.launch {
            fragment.reopenOnSuccess()
        }
    }
}
