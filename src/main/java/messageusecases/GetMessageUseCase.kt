package messageusecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import result.OperationResult

/** Finds the oldest or the newest message of a chat. */
class GetMessageUseCase(private val messagesRepository: MessagesRepository) {

    suspend fun getMessageAtPosition(conversationId: String?, chatId: String?, position: Message.Position?): OperationResult<Message> =
        messagesRepository.getMessageAtPosition(conversationId, chatId, position)
}
