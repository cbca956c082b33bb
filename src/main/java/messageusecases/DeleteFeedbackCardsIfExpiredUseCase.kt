package messageusecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import result.OperationResult

/** Removes the feedback cards of a chat that can no longer be answered. */
class DeleteFeedbackCardsIfExpiredUseCase(private val messagesRepository: MessagesRepository) {

    suspend fun validateChatConfiguration(chatId: String?, shouldValidateConfiguration: Boolean): OperationResult<Unit> {
        messagesRepository.getAllMessages().data.orEmpty()
            .filter { it.chatId == chatId && it.messageType == Message.Type.Feedback && it.attachment?.isFeedbackCardExpired() == true }
            .forEach { messagesRepository.removeMessage(it.chatId, it.id) }
        return messagesRepository.validateChatConfiguration(chatId, shouldValidateConfiguration)
    }
}
