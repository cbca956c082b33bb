package requests

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import appstate.ApplicationManager
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * The waiting time of the visitor's chats ran out with no operator: every chat of [visitorId] still waiting
 * (for an operator, or in the queue) becomes missed, and, when [notifyChat] is set, the chat screen and the app's
 * chat listeners are told.
 */
class ChatTimeoutTask(private val visitorId: String?, private val notifyChat: Boolean) {
    fun execute() {
        val waiting = CursorUtility.getChats().filter {
            (visitorId == null || it.visitorid == visitorId) && (it.status == SalesIQChat.STATUS_WAITING ||
                it.status == SalesIQChat.STATUS_QUEUE || it.status == SalesIQChat.STATUS_WAITING_FOR_OPERATOR)
        }
        for (chat in waiting) {
            chat.status = SalesIQChat.STATUS_MISSED
            CursorUtility.syncConversation(chat)
            if (notifyChat) {
                LiveChatUtil.triggerChatListener("CHAT_MISSED", chat)
                ApplicationManager.getContext()?.let { context ->
                    val intent = Intent("receivelivechat")
                    intent.putExtra("message", "refreshchat")
                    intent.putExtra("chid", chat.chid)
                    intent.putExtra("EndWaitingTimer", true)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                }
            }
        }
    }
}
