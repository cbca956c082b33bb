package messageusecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.flow.first
import result.OperationResult

/** Sends a message that failed once more; true when it was queued again. */
class RetrySendingMessageUseCase(private val messagesRepository: MessagesRepository) {

    suspend fun retry(chatId: String?, messageId: String?): OperationResult<Boolean> {
        val all = messagesRepository.getAllMessages().data.orEmpty()
        val message = all.firstOrNull { it.chatId == chatId && it.id == messageId }
            ?: return OperationResult.failure(OperationResult.Error(-1, "no message $messageId"))
        if (message.status != Message.Status.Failure) return OperationResult.success(false)
        val result = messagesRepository.sendMessage(
            null, chatId, message.conversationId, message.id, message.uniqueID, message.content, message.messageType,
            message.attachment, message.extras, message.respondedMessage, null,
        )
        return if (result.isSuccess) OperationResult.success(true) else OperationResult.failure(result.error!!)
    }
}
