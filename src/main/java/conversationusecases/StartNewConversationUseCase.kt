package conversationusecases

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.utils.LiveChatUtil
import result.OperationResult

/**
 * Opens the conversation that the visitor started under [acknowledgementKey]: the chat's server starts it with the
 * department and the question, the chat waits for an operator (or stays in the queue when the request comes after
 * it), and the conversation's transcript (the question as the server took it, the replies) comes in.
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
        val messages = MessagesRepository()
        // The question goes out as the chat's question message, which the server's copy then matches.
        val questionMessage = messages.getAllMessages().data.orEmpty()
            .firstOrNull { (it.chatId == chat.chid || it.conversationId == chat.convID) && it.messageType == Message.Type.Question }
        val started = conversationsRepository.startConversation(
            chat.convID, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), departmentId ?: chat.deptid,
            question ?: chat.question, questionMessage?.id, appId,
        )
        if (!started.isSuccess) return OperationResult.failure(started.error ?: OperationResult.Error(-1, "not started"))
        // Read again: the operator may have joined (the chat opened) while the server started it.
        val current = CursorUtility.getChat(chat.chid) ?: chat
        departmentId?.let { current.deptid = it }
        question?.takeIf { it.isNotEmpty() }?.let { current.question = it }
        if (current.status != SalesIQChat.STATUS_OPEN) {
            current.status = if (isRequestComesAfterQueue) SalesIQChat.STATUS_QUEUE else SalesIQChat.STATUS_WAITING_FOR_OPERATOR
        }
        current.time = System.currentTimeMillis()
        CursorUtility.syncConversation(current)
        conversationsRepository.updateLatestMessageTime(current.chid ?: acknowledgementKey, current.time)
        current.chid?.let { messages.syncTranscript(current.convID, it) }
        return OperationResult.success(Unit)
    }
}
