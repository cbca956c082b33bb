/*
 * Asks MessagesRepository to migrate from a previous chat id to a new one, with an optional
 * wmsChatId.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class MigrateChatId(
    private val messagesRepository: MessagesRepository
) {
    /**
     * wmsChatId defaults to null when omitted.
     */
    suspend operator fun invoke(
        previousChatId: String?,
        chatId: String?,
        wmsChatId: String? = null
    ): OperationResult<Unit> {
        return messagesRepository.migrateChatId(previousChatId, chatId, wmsChatId)
    }
}
