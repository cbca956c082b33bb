package messageusecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

/** Hands the messages of a chat that are still being sent to the connection again. */
class RefreshMessagesUseCase(private val messagesRepository: MessagesRepository) {

    suspend fun refresh(acknowledgementKey: String?, chatId: String?): OperationResult<Unit> =
        messagesRepository.flushMessageQueue()

    /** Moves the messages kept under [acknowledgementKey] to the chat [chatId], once the chat has its id. */
    suspend fun acknowledgeMessages(acknowledgementKey: String?, chatId: String?): OperationResult<Unit> =
        messagesRepository.acknowledgeMessages(acknowledgementKey, chatId)

    companion object {
        /** The initials shown for a sender without a picture: "Ann Lee" gives "AL". */
        @JvmStatic
        fun resolve(name: String?): String =
            name.orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
                .joinToString("") { it.first().uppercase() }
    }
}
