package threads

import android.content.Intent
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import appstate.ApplicationManager
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import kotlinx.coroutines.runBlocking
import listeners.ChatOperationCallback

/**
 * Mails the transcript of chat [chatId] to [emails]: the chat's texts, oldest first, go into a mail that the
 * device's mail app opens with. The chat screen is told whether that worked ("refreshchat" with "sentmail").
 */
class SendEmailThread(
    private val chatId: String?,
    private val visitorId: String?,
    private val emails: List<String>,
    private val callback: ChatOperationCallback?,
) : Thread("SendEmailThread") {
    override fun run() {
        val context = ApplicationManager.getContext()
        var sent = false
        if (context != null && chatId != null && emails.isNotEmpty()) {
            val messages = runBlocking { MessagesRepository().getAllMessages().data }.orEmpty()
                .filter { it.chatId == chatId || it.conversationId == chatId }
                .sortedBy { it.date }
            val transcript = messages.filter { !it.content.isNullOrEmpty() }
                .joinToString("\n") { (it.displayName ?: it.sender ?: "") + ": " + it.content }
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, emails.toTypedArray())
                .putExtra(Intent.EXTRA_SUBJECT, "Chat transcript")
                .putExtra(Intent.EXTRA_TEXT, transcript)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            sent = runCatching { context.startActivity(intent) }.isSuccess
        }
        if (sent) callback?.onSuccess() else callback?.onError(chatId ?: "", -1, "The transcript could not be mailed")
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
