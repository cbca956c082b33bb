/*
 * Asks MessagesRepository whether a client-side message id exists in a chat and returns the
 * repository's Boolean OperationResult without changing it.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class CheckClientMessageExists(
    private val messagesRepository: MessagesRepository
) {
    suspend operator fun invoke(
        chatId: String?,
        clientMessageId: String?
    ): OperationResult<Boolean> {
        return messagesRepository.clientMessageExists(chatId, clientMessageId)
    }
}
