/*
 * Exposes two Flows of message lists from MessagesRepository, one filtered by Message.Type and one
 * by acknowledgement, each returned inside an OperationResult.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.flow.Flow
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class MessageFlowObserver(
    private val messagesRepository: MessagesRepository
) {
    suspend fun observeMessagesByType(
        acknowledgementKey: String?,
        chatId: String?,
        type: Message.Type?
    ): OperationResult<Flow<List<Message>>> {
        return messagesRepository.observeMessagesByType(acknowledgementKey, chatId, type)
    }

    /**
     * Unlike observeMessagesByType, this is not suspend and requires a non-null chatId.
     */
    fun observeAcknowledgedMessages(
        acknowledgementKey: String?,
        chatId: String
    ): OperationResult<Flow<List<Message>>> {
        return messagesRepository.observeAcknowledgedMessages(acknowledgementKey, chatId)
    }
}
