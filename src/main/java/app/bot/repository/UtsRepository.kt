package app.bot.repository

import result.OperationResult

/**
 * Visitor tracking for chat bots: asks the server to acknowledge a bot trigger and returns the
 * resulting conversation id.
 */
interface UtsRepository {
    suspend fun fetchAcknowledgement(
        botId: String,
        acknowledgementKey: String,
        addConversationOnlyIfOneDepartmentPresent: Boolean
    ): OperationResult<String>
}
