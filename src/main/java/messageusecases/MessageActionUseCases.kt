package messageusecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.MessageAction
import result.OperationResult

/** Whether the visitor may use an action on messages. */
class MessageActionUseCases(private val messagesRepository: MessagesRepository) {

    fun isActionEnabled(messageAction: MessageAction): OperationResult<Boolean> =
        messagesRepository.performMessageAction(messageAction)
}
