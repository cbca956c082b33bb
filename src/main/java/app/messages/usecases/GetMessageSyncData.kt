/*
 * Returns the MessageSyncData that MessagesRepository gives for a chat, passing the nullable chat
 * id in and the OperationResult back without changes.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class GetMessageSyncData(
    private val messagesRepository: MessagesRepository
) {
    suspend operator fun invoke(
        chatId: String?
    ): OperationResult<MessageSyncData> {
        return messagesRepository.getMessageSyncData(chatId)
    }
}
