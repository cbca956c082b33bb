package messageusecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import result.OperationResult

/** Marks a message as seen by the visitor. */
class ReadMessageUseCase(private val messagesRepository: MessagesRepository) {

    suspend fun read(conversationId: String?, messageId: String?): OperationResult<Unit> =
        messagesRepository.setMessageStatus(conversationId, messageId, Message.Status.Seen)
}
