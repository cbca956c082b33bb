package messageusecases

import api.ChatCallback
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import kotlinx.coroutines.runBlocking

/**
 * Changes the text of the visitor's message [messageId] in chat [chatId] to [content] (an edit, or the answer to a
 * feedback question) and sends the change, off the calling thread. [callback] hears of the outcome, then completion.
 */
class UpdateMessageExtrasUseCase(
    private val content: String?,
    private val visitorId: String?,
    private val messageId: String?,
    private val chatId: String?,
    private val callback: ChatCallback?,
) {
    fun execute() {
        Thread {
            val result = runBlocking {
                if (messageId == null || chatId == null) null
                else MessagesRepository().sendMessage(
                    null, chatId, null, messageId, null, content, null, null, null, null, null, isEdit = true,
                )
            }
            if (result?.isSuccess == true) {
                callback?.onSuccess()
            } else {
                callback?.onError(chatId, result?.error?.code ?: -1, result?.error?.message ?: "No message to update")
            }
            callback?.onComplete()
        }.start()
    }
}
