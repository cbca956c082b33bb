package conversationusecases

import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import result.OperationResult

/** Sets the number of a chat's messages the visitor has not read. */
class UpdateConversationUseCase(private val conversationsRepository: ConversationsRepository) {
    /** A null count leaves the chat as it is. */
    suspend operator fun invoke(chatId: String?, unreadCount: Int?): OperationResult<Unit> =
        if (unreadCount == null) OperationResult.failure(OperationResult.Error(-1, "no unread count"))
        else conversationsRepository.updateUnreadCount(chatId, unreadCount)
}
