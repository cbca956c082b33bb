/*
 * Sets a Message.RespondedMessage on the message with the given chat and message ids by delegating
 * to MessagesRepository; a null value is forwarded as is.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class SetRespondedMessage(
    private val messagesRepository: MessagesRepository
) {
    suspend operator fun invoke(
        chatId: String?,
        messageId: String?,
        respondedMessage: Message.RespondedMessage?
    ): OperationResult<Unit> {
        return messagesRepository.setRespondedMessage(chatId, messageId, respondedMessage)
    }
}
