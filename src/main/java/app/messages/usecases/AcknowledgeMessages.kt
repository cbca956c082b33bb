/*
 * Passes an acknowledgement key and chat id straight to MessagesRepository.acknowledgeMessages and
 * returns its OperationResult as is, with no checks of its own.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class AcknowledgeMessages(
    private val messagesRepository: MessagesRepository
) {
    suspend operator fun invoke(
        acknowledgementKey: String?,
        chatId: String?
    ): OperationResult<Unit> {
        return messagesRepository.acknowledgeMessages(acknowledgementKey, chatId)
    }
}
