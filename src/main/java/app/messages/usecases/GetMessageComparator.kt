/*
 * Gets from MessagesRepository a predicate over a Boolean and a String, wrapped in an
 * OperationResult, and returns it unchanged.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class GetMessageComparator(
    private val messagesRepository: MessagesRepository
) {
    suspend fun getMessageComparator(): OperationResult<(Boolean, String) -> Boolean> {
        return messagesRepository.getMessageComparator()
    }
}
