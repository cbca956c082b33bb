package messageusecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.flow.Flow
import result.OperationResult

/** Observes the messages of a chat, all of them or those of one type. */
class GetMessagesUseCase(private val messagesRepository: MessagesRepository) {

    suspend fun getMessages(conversationId: String?, chatId: String?): OperationResult<Flow<List<Message>>> =
        messagesRepository.observeMessagesByType(conversationId, chatId, null)

    suspend fun getMessagesByType(acknowledgementKey: String?, chatId: String?, type: Message.Type?): OperationResult<Flow<List<Message>>> =
        messagesRepository.observeMessagesByType(acknowledgementKey, chatId, type)
}
