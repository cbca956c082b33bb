/*
 * Passes a bot id, an acknowledgement key and the department flag to the UtsRepository's
 * suspending fetch, and returns the acknowledgement string result unchanged.
 */
package app.bot

import app.bot.repository.UtsRepository
import result.OperationResult

class BotAcknowledgementUseCase(private val utsRepository: UtsRepository) {

    suspend fun fetchAcknowledgement(
        botId: String,
        acknowledgementKey: String,
        addConversationOnlyIfOneDepartmentPresent: Boolean
        ): OperationResult<String> {
        return utsRepository.fetchAcknowledgement(botId, acknowledgementKey, addConversationOnlyIfOneDepartmentPresent)
    }
}
