/*
 * Saves a possibly null Message through MessagesRepository.saveMessage and returns the
 * repository's result unchanged; unlike InsertMessage, it passes no extra flag.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class SaveMessage(
    private val messagesRepository: MessagesRepository
) {
    suspend operator fun invoke(
        message: Message?
    ): OperationResult<Unit> {
        return messagesRepository.saveMessage(message)
    }
}
