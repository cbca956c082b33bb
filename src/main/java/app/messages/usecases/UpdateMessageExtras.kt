/*
 * Passes Message.Extras for the message at a chat id and message id to
 * MessagesRepository.updateMessageExtras and returns its OperationResult; nulls are forwarded as
 * is.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class UpdateMessageExtras(
    private val messagesRepository: MessagesRepository
) {
    suspend operator fun invoke(
        chatId: String?,
        messageId: String?,
        extras: Message.Extras?
    ): OperationResult<Unit> {
        return messagesRepository.updateMessageExtras(chatId, messageId, extras)
    }
}
