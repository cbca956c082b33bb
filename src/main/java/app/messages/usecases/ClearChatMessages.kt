/*
 * Clears a chat's messages by handing the nullable chat id to MessagesRepository and returning its
 * OperationResult untouched.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class ClearChatMessages(
    private val messagesRepository: MessagesRepository
) {
    suspend operator fun invoke(
        chatId: String?
    ): OperationResult<Unit> {
        return messagesRepository.clearChatMessages(chatId)
    }
}
