/*
 * Returns a Flow of MessageProgress lists for one chat from MessagesRepository. The call is not
 * suspend and takes a non-null chat id.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import kotlinx.coroutines.flow.Flow
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class MessageProgressObserver(
    private val messagesRepository: MessagesRepository
) {
    fun observeMessageProgress(chatId: String): OperationResult<Flow<List<MessageProgress>>> {
        return messagesRepository.observeMessageProgress(chatId)
    }
}
