/*
 * Runs a MessageAction through MessagesRepository and returns its Boolean OperationResult. Because
 * invoke is not suspend, it can also be called outside coroutines.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.domain.entities.MessageAction
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class PerformMessageAction(
    private val messagesRepository: MessagesRepository
) {
    operator fun invoke(
        messageAction: MessageAction
    ): OperationResult<Boolean> {
        return messagesRepository.performMessageAction(messageAction)
    }
}
