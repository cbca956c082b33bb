package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.delay

/**
 * With a reply ETA, adds the messages and shows each one as typing for its delay;
 * otherwise syncs each message directly.
 */
internal class SyncMessagesAction(
    private val chatReplyEta: Long?,
    private val model: ChatViewModel,
    private val messagesList: List<Message>,
) {
    /**
     * Messages are handled in order, so total wait is the sum of their delays.
     */
    suspend operator fun invoke() {
        if (chatReplyEta != null) {
            model.addMessages(messagesList, true)
            messagesList.forEach {
                model.updateMessageTypingStatus.updateMessageFlag(it.chatId, it.id, true)
                // A per-message typingDelay overrides the ETA. The value is in seconds, so 3 waits
                // 3000 ms.
                val meetingBottomTime = it.meta?.typingDelay ?: chatReplyEta
                delay(meetingBottomTime * 1000)
                model.updateMessageTypingStatus.updateMessageFlag(it.chatId, it.id)
            }
        } else {
            messagesList.forEach {
                model.syncMessage(it)
            }
        }
    }
}
