/*
 * Groups three reads over MessagesRepository: all messages at once, one acknowledged message, and
 * a Flow of message lists. Each read is delegated directly, with no state kept.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.flow.Flow
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class MessageFetcher(
    private val messagesRepository: MessagesRepository
) {
    suspend fun getAllMessages(): OperationResult<List<Message>> {
        return messagesRepository.getAllMessages()
    }

    /**
     * The trailing flag defaults to false and is forwarded as given.
     */
    suspend fun findAcknowledgedMessage(
        acknowledgementKey: String?,
        chatId: String?,
        searchOnlyWithOperatorMessages: Boolean = false
    ): OperationResult<Message> {
        return messagesRepository.findAcknowledgedMessage(
            acknowledgementKey,
            chatId,
            searchOnlyWithOperatorMessages
        )
    }

    /**
     * Callers unwrap the OperationResult before collecting the Flow.
     */
    suspend fun observeMessages(): OperationResult<Flow<List<Message>>> {
        return messagesRepository.observeMessages()
    }
}
