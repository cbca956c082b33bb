/*
 * Calls MessagesRepository.flushMessageQueue with no arguments and hands back its OperationResult,
 * keeping no state between calls.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class FlushMessageQueue(
    private val messagesRepository: MessagesRepository
) {
    suspend operator fun invoke(): OperationResult<Unit> {
        return messagesRepository.flushMessageQueue()
    }
}
