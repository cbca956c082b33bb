/*
 * Deletes one message, addressed by conversation id and message UId, through MessagesRepository,
 * passing both values in and the result back out unchanged.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class DeleteConversationMessage(
    private val messagesRepository: MessagesRepository
) {
    suspend operator fun invoke(
        conversationId: String?,
        messageUId: String?
    ): OperationResult<Unit> {
        return messagesRepository.deleteConversationMessage(conversationId, messageUId)
    }
}
