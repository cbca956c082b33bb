package conversationusecases

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import com.zoho.livechat.android.provider.CursorUtility
import result.OperationResult

/**
 * Opens the conversation that the visitor started under [acknowledgementKey]: the chat takes the department and
 * the question, and waits for an operator (or stays in the queue when the request comes after it).
 */
class StartNewConversationUseCase(private val conversationsRepository: ConversationsRepository) {
    suspend fun start(
        acknowledgementKey: String?,
        chatId: String?,
        departmentId: String?,
        isRequestComesAfterQueue: Boolean,
        forceStart: Boolean,
        question: String?,
        customAction: String?,
        appId: String?,
    ): OperationResult<Unit> {
        val chat = CursorUtility.getChatFromConvID(acknowledgementKey) ?: CursorUtility.getChat(chatId)
            ?: return OperationResult.failure(OperationResult.Error(-1, "no conversation $acknowledgementKey"))
        // A conversation already open is only started again when forced.
        if (chat.status == SalesIQChat.STATUS_OPEN && !forceStart) return OperationResult.success(Unit)
        departmentId?.let { chat.deptid = it }
        question?.takeIf { it.isNotEmpty() }?.let { chat.question = it }
        chat.status = if (isRequestComesAfterQueue) SalesIQChat.STATUS_QUEUE else SalesIQChat.STATUS_WAITING_FOR_OPERATOR
        chat.time = System.currentTimeMillis()
        CursorUtility.syncConversation(chat)
        conversationsRepository.updateLatestMessageTime(chat.chid ?: acknowledgementKey, chat.time)
        return OperationResult.success(Unit)
    }
}
