/*
 * Sends one message through MessagesRepository, forwarding ids, optional content, files and edit
 * or reply flags unchanged.
 */
package app.messages.usecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import java.io.File
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import result.OperationResult

internal class SendMessage(
    private val messagesRepository: MessagesRepository
) {
    /**
     * The defaults make a plain text send the shortest call: messageType is Message.Type.Text and
     * the rest are null or false.
     */
    suspend operator fun invoke(
        acknowledgementKey: String?,
        chatId: String?,
        encryptedConversationId: String?,
        clientMessageId: String?,
        messageUId: String?,
        text: String? = null,
        messageType: Message.Type? = Message.Type.Text,
        attachment: Message.Attachment? = null,
        extras: Message.Extras? = null,
        respondedMessage: Message.RespondedMessage? = null,
        files: List<File>? = null,
        isEdit: Boolean = false,
        isReply: Boolean = false
    ): OperationResult<Unit> {
        // The first eleven arguments are positional and six of them are String?, so they must stay
        // in the repository's order; only isEdit and isReply are named.
        return messagesRepository.sendMessage(
            acknowledgementKey,
            chatId,
            encryptedConversationId,
            clientMessageId,
            messageUId,
            text,
            messageType,
            attachment,
            extras,
            respondedMessage,
            files,
            isEdit = isEdit,
            isReply = isReply
        )
    }
}
