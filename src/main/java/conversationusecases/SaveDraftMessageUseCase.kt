package conversationusecases

import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import result.OperationResult

/** Keeps what the visitor typed but did not send in a chat. */
class SaveDraftMessageUseCase(private val conversationsRepository: ConversationsRepository) {
    suspend fun save(chatId: String?, draft: String?): OperationResult<Unit> = conversationsRepository.saveDraft(chatId, draft)
}
