package conversationusecases

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import com.zoho.livechat.android.modules.conversations.domain.entities.LeaveMessageResponse
import com.zoho.livechat.android.provider.CursorUtility
import result.OperationResult

/**
 * Leaves [message] for the department while no operator answered: the chat is marked missed with the message as
 * its question, and the answer says whether a conversation was started from it.
 */
class LeaveAsMissedConversationUseCase(private val conversationsRepository: ConversationsRepository) {
    suspend fun leave(
        chatId: String,
        acknowledgementKey: String,
        departmentId: String,
        message: String,
        extraData: String?,
    ): OperationResult<LeaveMessageResponse> {
        val chat = CursorUtility.getChat(chatId) ?: CursorUtility.getChatFromConvID(acknowledgementKey)
            ?: return OperationResult.failure(OperationResult.Error(-1, "no conversation $acknowledgementKey"))
        chat.deptid = departmentId
        chat.question = message
        // A chat that was never valid (no real chat id) is started by the message it leaves.
        val isConversationStarted = !chat.isValid
        chat.status = if (isConversationStarted) SalesIQChat.STATUS_WAITING_FOR_OPERATOR else SalesIQChat.STATUS_MISSED
        CursorUtility.syncConversation(chat)
        conversationsRepository.updateLatestMessageTime(chat.chid ?: acknowledgementKey, System.currentTimeMillis())
        return OperationResult.success(LeaveMessageResponse(isConversationStarted, chat.chid ?: chatId))
    }
}
