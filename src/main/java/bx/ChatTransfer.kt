package bx

import api.ChatCallback
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.CursorUtility

/**
 * Hands the chat [chatId] of [visitorId] over from its bot to an operator of [departmentId]: the chat waits for an
 * operator again. [callback] hears of the outcome, then completion.
 */
class ChatTransfer(
    private val visitorId: String?,
    private val departmentId: String?,
    private val chatId: String?,
    private val callback: ChatCallback?,
) {
    fun execute() {
        val chat = CursorUtility.getChat(chatId)
        if (chat == null || (visitorId != null && chat.visitorid != null && chat.visitorid != visitorId)) {
            callback?.onError(chatId, 1001, "No conversation $chatId for this visitor")
        } else {
            departmentId?.let { chat.deptid = it }
            chat.isBotAttender = false
            chat.attenderid = null
            chat.attenderName = null
            chat.status = SalesIQChat.STATUS_WAITING_FOR_OPERATOR
            CursorUtility.syncConversation(chat)
            callback?.onSuccess()
        }
        callback?.onComplete()
    }
}
