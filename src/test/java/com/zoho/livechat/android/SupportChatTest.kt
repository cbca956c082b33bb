package com.zoho.livechat.android

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.zoho.ZohoRepo
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ChatViewModel
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.salesiqembed.ZohoSalesIQ
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import start.freePort
import start.waitFor
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * The support chat against the chat server's stand-in (stubs/livechat-server): the app's chat entry (ZohoRepo, from
 * Koin, opening the chat asked for from a screen as MainActivity.onResume does) opens the chat screen with the app's
 * question in its message box; messages typed and sent with the screen's own send button show as the visitor's, the
 * answers after the first (the chat's question) reach the server, which stores them, and the screen's list shows the
 * operator's replies; once the server's operator joined (the SDK's real-time layer, stubs/android), the attach button
 * shows and what is typed goes into the open chat; a file sent through the screen's ChatViewModel (what its file
 * sharing calls) is stored too.
 */
@RunWith(RobolectricTestRunner::class)
class SupportChatTest {

    @Test
    fun supportChatSendsAMessageAndAFileAndShowsTheReply() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val data = Files.createTempDirectory("livechat-data").toFile()
        val log = File(data, "server.log")
        val port = freePort()
        val server = ProcessBuilder(File("stubs/livechat-server/run.sh").absolutePath, "--port", "$port", "--data", data.path)
            .redirectErrorStream(true).redirectOutput(log).start()
        try {
            waitFor("server", 60) { log.exists() && log.readText().contains("http://") }
            // The SDK's setting of its server, kept with its keys; then the SDK's start as ZohoRepo.runCycle makes it.
            app.getSharedPreferences("siq_sdk", 0).edit().putString("server_url", "http://127.0.0.1:$port").commit()
            ZohoSalesIQ.init(app, "YOUR_ZOHO_APP_KEY", "YOUR_ZOHO_ACCESS_KEY", null, null)

            // The chat asked for while the main screen was away opens when a screen comes back.
            val repo = get<ZohoRepo>(ZohoRepo::class.java)
            val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
            repo.pendingChat = app.getString(R.string.zohoChatFirstQuestion)
            repo.openChat(screen)
            val opened = shadowOf(screen).nextStartedActivity
            assertEquals(ChatActivity::class.java.name, opened.component!!.className)
            val chat = Robolectric.buildActivity(ChatActivity::class.java, opened).setup().get()
            idle()
            assertEquals(app.getString(R.string.zohoChatFirstQuestion), chat.findViewById<EditText>(R.id.siq_msg_input).text.toString())

            // Typed and sent with the screen's own send button: an empty field sends nothing; the first message is the
            // chat's question, kept on the device with the pre-chat form that follows it (no chat configuration comes
            // to start the conversation with it); the answers typed next reach the server, and its replies show.
            val input = chat.findViewById<EditText>(R.id.siq_msg_input)
            val send = chat.findViewById<View>(R.id.siq_send_layout)
            val list = chat.findViewById<RecyclerView>(R.id.siq_chatmessagesrecylerview)
            val shown = { (list.adapter as? MessagesAdapter)?.let { a -> (0 until a.itemCount).mapNotNull { a.getItem(it) } }.orEmpty() }
            val stored = { File(data, "conversations.json").takeIf { it.exists() }?.readText().orEmpty() }
            val before = shown().size
            input.setText("")
            send.performClick()
            idle()
            assertEquals(before, shown().size)
            val typeAndSend = { text: String ->
                input.setText(text)
                idle()
                send.performClick()
                waitFor("\"$text\" on the screen", 20) { idle(); shown().any { it.content == text && it.status == Message.Status.Sent } }
            }
            typeAndSend("My radio does not connect")
            typeAndSend("It shows no signal")
            val visitor = shown().first { it.content == "My radio does not connect" }
            assertEquals(Message.Type.Question, visitor.messageType)

            // The server accepted the conversation: its operator joins (the SDK's real-time layer tells the screen),
            // the attach button shows, and what is typed now goes into the open chat.
            val attach = chat.findViewById<View>(R.id.siq_action_layout)
            waitFor("the operator joined", 20) { idle(); CursorUtility.getChat("temp_chid")?.status == 2 && attach.isClickable }
            assertEquals(View.VISIBLE, attach.visibility)
            typeAndSend("Since this morning")
            waitFor("the answers stored", 20) { stored().contains("It shows no signal") && stored().contains("Since this morning") }
            assertFalse(stored().contains("My radio does not connect"))

            // A file, sent as the screen's file sharing sends it (ChatViewModel), into the conversation the screen shows.
            val viewModel = ViewModelProvider(chat)[ChatViewModel::class.java]
            val conversation = CursorUtility.getChat("temp_chid")!!.convID
            val file = File(app.cacheDir, "radio-log.txt").apply { writeText("connection refused at 09:12") }
            viewModel.sendMessage(conversation, "temp_chid", "", null, Message.Type.File, "1002",
                Message.Attachment(fileName = file.name, mimeType = "text/plain", size = file.length()), file = file)

            // The answers and the file show as the visitor's, with the operator's replies; the server stored the file.
            waitFor("the answers, the file and the operator's replies on the screen", 30) {
                idle()
                val rows = shown()
                listOf("It shows no signal", "Since this morning").all { text ->
                    rows.any { it.content == text && it.status == Message.Status.Sent && it.sender == visitor.sender }
                } && rows.any { it.attachment?.fileName == "radio-log.txt" && it.status == Message.Status.Sent }
                    && rows.any { it.sender == "operator" && it.content.orEmpty().contains("An operator has received it") }
                    && rows.any { it.sender == "operator" && it.content.orEmpty().contains("received your file radio-log.txt") }
            }
            assertTrue(File(data, "files").listFiles()!!.any { it.readText() == "connection refused at 09:12" })
        } finally {
            server.destroy()
            server.waitFor(10, TimeUnit.SECONDS)
            data.deleteRecursively()
        }
    }

    private fun idle() = repeat(5) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); Thread.sleep(100) }
}
