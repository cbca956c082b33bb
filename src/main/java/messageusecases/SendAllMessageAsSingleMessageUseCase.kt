package messageusecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import result.OperationResult

/** Sends the texts of several messages held back as one message, in the order they were written. */
class SendAllMessageAsSingleMessageUseCase(private val messagesRepository: MessagesRepository) {

    suspend fun send(acknowledgementKey: String?, chatId: String?, visitorId: String?, messages: List<Message>?): OperationResult<Unit> {
        val pending = messages.orEmpty().sortedBy { it.clientTime }
        val first = pending.firstOrNull() ?: return OperationResult.failure(OperationResult.Error(-1, "no messages"))
        val text = pending.mapNotNull { it.content }.joinToString("\n")
        // The held-back messages are replaced by the one that carries all their texts.
        pending.drop(1).forEach { messagesRepository.removeMessage(it.chatId, it.id) }
        return messagesRepository.sendMessage(
            acknowledgementKey, chatId, first.conversationId, first.id, first.uniqueID, text, first.messageType,
            null, first.extras, first.respondedMessage, null,
        )
    }
}
