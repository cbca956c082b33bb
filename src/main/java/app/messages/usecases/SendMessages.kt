/*
 * Sends a list of messages for one chat through MessagesRepository, forwarding the acknowledgement
 * key, chat id and encrypted conversation id unchanged.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class SendMessages(
    private val messagesRepository: MessagesRepository
) {
    suspend operator fun invoke(
        acknowledgementKey: String?,
        chatId: String?,
        encryptedConversationId: String?,
        messages: List<Message>?
    ): OperationResult<Unit> {
        // The three leading String? values are positional, so their order must match the
        // repository's.
        return messagesRepository.sendMessages(
            acknowledgementKey,
            chatId,
            encryptedConversationId,
            messages
        )
    }
}
