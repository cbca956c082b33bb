/*
 * Forwards an optional Int progress for a message to MessagesRepository. invoke is not suspend,
 * and both ids must be non-null.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class UpdateMessageProgress(
    private val messagesRepository: MessagesRepository
) {
    operator fun invoke(
        chatId: String,
        messageId: String,
        progress: Int?
    ): OperationResult<Unit> {
        return messagesRepository.updateMessageProgress(chatId, messageId, progress)
    }
}
