/*
 * Answers two questions through MessagesRepository: which message id belongs to an acknowledgement
 * key, and whether a chat holds messages of a given type.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class MessageStateQuery(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Only the key is passed; no chat id narrows the lookup.
     */
    suspend fun getMessageIdByAck(acknowledgementKey: String?): OperationResult<String> {
        return messagesRepository.getMessageIdByAck(acknowledgementKey)
    }

    suspend fun hasMessagesOfType(
        chatId: String?,
        messageType: Message.Type?
    ): OperationResult<Boolean> {
        return messagesRepository.hasMessagesOfType(chatId, messageType)
    }
}
