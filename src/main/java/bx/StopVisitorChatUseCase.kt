package bx

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import appstate.ApplicationManager
import com.zoho.livechat.android.modules.conversations.data.remote.ConversationsApiService
import com.zoho.livechat.android.modules.conversations.data.remote.VisitorRequest
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.CursorUtility
import kotlinx.coroutines.runBlocking

/**
 * Ends the open chats of a visitor: each is closed, the chat's server is told (off the calling thread) and the chat
 * screen is told ("refreshchat" with "endchat").
 */
class StopVisitorChatUseCase {
    fun execute(visitorId: String?) {
        val open = CursorUtility.getChats().filter {
            it.status == SalesIQChat.STATUS_OPEN && (visitorId == null || it.visitorid == visitorId)
        }
        for (chat in open) {
            chat.status = SalesIQChat.STATUS_CLOSED
            CursorUtility.syncConversation(chat)
            chat.convID?.let { id ->
                Thread { runCatching { runBlocking { ConversationsApiService.create().endConversation(ConversationsApiService.screenName, id, VisitorRequest(chat.visitorid)) } } }.start()
            }
            CursorUtility.endChatTimerAsync(chat.chid)
            ApplicationManager.getContext()?.let { context ->
                val intent = Intent("receivelivechat")
                intent.putExtra("message", "refreshchat")
                intent.putExtra("chid", chat.chid)
                intent.putExtra("endchat", true)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }
        }
    }
}
