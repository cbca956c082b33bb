/*
 * Marks a chat as read by handing its nullable id to MessagesRepository and returning the
 * OperationResult it yields.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class MarkChatAsRead(
    private val messagesRepository: MessagesRepository
) {
    suspend operator fun invoke(
        chatId: String?
    ): OperationResult<Unit> {
        return messagesRepository.markChatAsRead(chatId)
    }
}
