/*
 * Forwards a chat id, a message id and an optional Boolean status to
 * MessagesRepository.updateMessageFlag.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class UpdateMessageFlag(
    private val messagesRepository: MessagesRepository
) {
    /**
     * status defaults to null when a caller omits it.
     */
    suspend operator fun invoke(
        chatId: String?,
        messageId: String?,
        status: Boolean? = null
    ): OperationResult<Unit> {
        return messagesRepository.updateMessageFlag(chatId, messageId, status)
    }
}
