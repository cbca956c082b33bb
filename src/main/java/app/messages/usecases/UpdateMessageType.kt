/*
 * Asks MessagesRepository to update a message's Message.Type, addressing the message by chat id
 * and message id, and returns the OperationResult unchanged.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class UpdateMessageType(
    private val messagesRepository: MessagesRepository
) {
    suspend operator fun invoke(
        chatId: String?,
        messageId: String?,
        type: Message.Type?
    ): OperationResult<Unit> {
        return messagesRepository.updateMessageType(chatId, messageId, type)
    }
}
