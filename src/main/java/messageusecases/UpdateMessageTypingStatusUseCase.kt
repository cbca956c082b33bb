package messageusecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import result.OperationResult

/** Shows a message as being typed (true) or as written (false, the default). */
class UpdateMessageTypingStatusUseCase(private val messagesRepository: MessagesRepository) {

    suspend fun updateMessageFlag(chatId: String?, messageId: String?, isTyping: Boolean = false): OperationResult<Unit> {
        val message = messagesRepository.getAllMessages().data.orEmpty().firstOrNull { it.chatId == chatId && it.id == messageId }
            ?: return OperationResult.failure(OperationResult.Error(-1, "no message $messageId"))
        return messagesRepository.setTypingMessages(listOf(message), isTyping)
    }
}
