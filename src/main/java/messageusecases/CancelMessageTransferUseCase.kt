package messageusecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import result.OperationResult

/** Stops the upload of a message's file: its progress is dropped and the message is marked failed. */
class CancelMessageTransferUseCase(private val messagesRepository: MessagesRepository) {

    suspend fun cancelMessageTransfer(chatId: String, messageId: String): OperationResult<Unit> {
        messagesRepository.updateMessageProgress(chatId, messageId, null)
        return messagesRepository.setMessageStatus(chatId, messageId, Message.Status.Failure)
    }
}
