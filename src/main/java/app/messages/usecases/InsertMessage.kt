/*
 * Inserts a Message through MessagesRepository, forwarding the message and a flag as given.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class InsertMessage(
    private val messagesRepository: MessagesRepository
) {
    /**
     * addPreviousMessageTime defaults to false, so callers who omit it send false to the
     * repository.
     */
    suspend operator fun invoke(
        message: Message?,
        addPreviousMessageTime: Boolean = false
    ): OperationResult<Unit> {
        return messagesRepository.insertMessage(message, addPreviousMessageTime)
    }
}
