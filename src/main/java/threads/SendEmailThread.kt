package threads

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import appstate.ApplicationManager
import com.zoho.livechat.android.modules.conversations.data.remote.ConversationsApiService
import com.zoho.livechat.android.modules.conversations.data.remote.VisitorRequest
import com.zoho.livechat.android.provider.CursorUtility
import kotlinx.coroutines.runBlocking
import listeners.ChatOperationCallback

/**
 * Mails the transcript of chat [chatId] to [emails]: the chat's server is asked to send it. The chat screen is told
 * whether that worked ("refreshchat" with "sentmail").
 */
class SendEmailThread(
    private val chatId: String?,
    private val visitorId: String?,
    private val emails: List<String>,
    private val callback: ChatOperationCallback?,
) : Thread("SendEmailThread") {
    override fun run() {
        val context = ApplicationManager.getContext()
        val conversationId = CursorUtility.getChat(chatId)?.convID
        val response = if (context == null || conversationId == null || emails.isEmpty()) null else runCatching {
            runBlocking { ConversationsApiService.create().sendTranscript(ConversationsApiService.screenName, conversationId, VisitorRequest(visitorId, emails)) }
        }.getOrNull()
        val sent = response?.isSuccessful == true
        if (sent) callback?.onSuccess() else callback?.onError(chatId ?: "", response?.code() ?: -1, "The transcript could not be mailed")
        callback?.onComplete()
        context?.let {
            val intent = Intent("receivelivechat")
            intent.putExtra("message", "refreshchat")
            intent.putExtra("chid", chatId)
            intent.putExtra("sentmail", sent)
            LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
        }
    }
}
