package bx

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.runBlocking

/**
 * Sends the question that a proactive chat was opened with, as the visitor's question of chat [chatId], off the
 * calling thread. Until the chat's connection takes it, it waits in the outgoing queue.
 */
class ProactiveQuestionTask(
    private val question: String?,
    private val questionTime: String?,
    private val chatId: String?,
    private val conversationId: String?,
) : Thread("ProactiveQuestionTask") {
    override fun run() {
        if (question.isNullOrEmpty()) return
        // The question keeps the time it was asked at as its id, so that a repeated send does not add it twice.
        val id = questionTime?.takeIf { it.isNotEmpty() } ?: System.currentTimeMillis().toString()
        runBlocking {
            MessagesRepository().sendMessage(
                conversationId, chatId, null, id, id, question, Message.Type.Question, null, null, null, null,
            )
        }
    }
}
