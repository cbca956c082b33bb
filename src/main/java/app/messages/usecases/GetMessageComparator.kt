package app.messages.usecases

import repository.MessagesRepository
import result.OperationResult

internal class GetMessageComparator(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Hands back the repository's (Boolean, String) -> Boolean function for callers to apply.
     */
    suspend fun getMessageComparator(): OperationResult<(Boolean, String) -> Boolean> {
        return messagesRepository.getMessageComparator()
    }
}
