/*
 * Fetches the message at a Message.Position for a conversation and chat from MessagesRepository.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class GetMessageAtPosition(
    private val messagesRepository: MessagesRepository
) {
    suspend operator fun invoke(
        conversationId: String?,
        chatId: String?,
        position: Message.Position?
    ): OperationResult<Message> {
        // conversationId and chatId are both String?, so a swapped order here would still compile.
        return messagesRepository.getMessageAtPosition(conversationId, chatId, position)
    }
}
