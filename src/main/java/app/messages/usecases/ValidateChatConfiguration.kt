/*
 * Passes a chat id and a flag saying whether to validate configuration to MessagesRepository and
 * returns its result. The flag has no default, so every caller must set it.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class ValidateChatConfiguration(
    private val messagesRepository: MessagesRepository
) {
    suspend operator fun invoke(
        chatId: String?,
        shouldValidateConfiguration: Boolean
    ): OperationResult<Unit> {
        return messagesRepository.validateChatConfiguration(chatId, shouldValidateConfiguration)
    }
}
