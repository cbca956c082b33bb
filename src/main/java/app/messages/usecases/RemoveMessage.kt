/*
 * Removes one message, identified by chat id and message id, by delegating to MessagesRepository
 * and returning its OperationResult.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class RemoveMessage(
    private val messagesRepository: MessagesRepository
) {
    suspend operator fun invoke(
        chatId: String?,
        messageId: String?
    ): OperationResult<Unit> {
        return messagesRepository.removeMessage(chatId, messageId)
    }
}
