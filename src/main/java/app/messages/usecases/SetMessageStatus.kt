/*
 * Offers two ways to set a Message.Status through MessagesRepository: for messages of one type in
 * a conversation, or for a single message id in a chat.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class SetMessageStatus(
    private val messagesRepository: MessagesRepository
) {
    suspend fun setConversationMessageStatus(
        conversationId: String?,
        messageType: Message.Type?,
        status: Message.Status?
    ): OperationResult<Unit> {
        return messagesRepository.setConversationMessageStatus(conversationId, messageType, status)
    }

    /**
     * Addresses the message by chat id and message id rather than by conversation and type.
     */
    suspend fun setMessageStatus(
        chatId: String?,
        messageId: String?,
        status: Message.Status?
    ): OperationResult<Unit> {
        return messagesRepository.setMessageStatus(chatId, messageId, status)
    }
}
