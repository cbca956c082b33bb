/*
 * Wraps four MessagesRepository lookups, by message chain, by UId, by type and by conversation,
 * and forwards each one's arguments unchanged. Every method returns OperationResult<Unit>, so
 * callers learn only the outcome and receive no messages.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class MessageLookup(
    private val messagesRepository: MessagesRepository
) {
    suspend fun fetchMessageChain(
        chatId: String?,
        messageId: String?,
        includeChainedMessages: Boolean
    ): OperationResult<Unit> {
        return messagesRepository.fetchMessageChain(chatId, messageId, includeChainedMessages)
    }

    suspend fun findMessageByUid(
        conversationId: String?,
        messageUId: String?
    ): OperationResult<Unit> {
        return messagesRepository.findMessageByUid(conversationId, messageUId)
    }

    suspend fun findMessagesByType(
        chatId: String?,
        messageType: Message.Type?
    ): OperationResult<Unit> {
        return messagesRepository.findMessagesByType(chatId, messageType)
    }

    /**
     * chatId comes before conversationId here, the reverse of GetMessageAtPosition, and both are
     * String?, so order mistakes still compile.
     */
    suspend fun findConversationMessages(
        chatId: String?,
        conversationId: String?
    ): OperationResult<Unit> {
        return messagesRepository.findConversationMessages(chatId, conversationId)
    }
}
