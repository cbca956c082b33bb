/*
 * Passes a list of messages and a nullable typing flag to MessagesRepository.setTypingMessages and
 * returns its OperationResult without changing either value.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class SetTypingMessages(
    private val messagesRepository: MessagesRepository
) {
    suspend operator fun invoke(
        messages: List<Message>?,
        isTypingMessages: Boolean?
    ): OperationResult<Unit> {
        return messagesRepository.setTypingMessages(messages, isTypingMessages)
    }
}
