package com.zoho.livechat.android

import android.app.Activity
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.zoho.ZohoRepo
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ChatViewModel
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.salesiqembed.ZohoSalesIQ
import org.junit.Assert.assertEquals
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
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The support chat against the chat server's stand-in (stubs/livechat-server): the app's chat entry (ZohoRepo, from
 * Koin, opening the chat asked for from a screen as MainActivity.onResume does) opens the chat screen with the app's
 * question in its message box; a message and a file sent through the screen's ChatViewModel (what the screen's send
 * and file sharing call) reach the server, which stores them, and the screen's list shows them and the operator's reply.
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

            // A message and a file, sent as the screen sends them, into the conversation the screen shows.
            val viewModel = ViewModelProvider(chat)[ChatViewModel::class.java]
            val conversation = UUID.randomUUID().toString()
            viewModel.sendMessage(conversation, "temp_chid", "", "My radio does not connect", clientMessageId = "1001")
            val file = File(app.cacheDir, "radio-log.txt").apply { writeText("connection refused at 09:12") }
            viewModel.sendMessage(conversation, "temp_chid", "", null, Message.Type.File, "1002",
                Message.Attachment(fileName = file.name, mimeType = "text/plain", size = file.length()), file = file)

            val list = chat.findViewById<RecyclerView>(R.id.siq_chatmessagesrecylerview)
            val shown = { (list.adapter as? MessagesAdapter)?.let { a -> (0 until a.itemCount).mapNotNull { a.getItem(it) } }.orEmpty() }
            waitFor("the messages, the file and the replies on the screen", 30) { shown().size >= 4 }
            val rows = shown()
            assertTrue(rows.any { it.content == "My radio does not connect" && it.status == Message.Status.Sent })
            assertTrue(rows.any { it.attachment?.fileName == "radio-log.txt" && it.status == Message.Status.Sent })
            assertTrue(rows.any { it.sender == "operator" && it.content!!.contains("received your file radio-log.txt") })
            assertTrue(rows.any { it.sender == "operator" && it.content!!.contains("An operator has received it") })

            // The server stored what it was sent.
            assertTrue(File(data, "conversations.json").readText().contains("My radio does not connect"))
            assertTrue(File(data, "files").listFiles()!!.any { it.readText() == "connection refused at 09:12" })
        } finally {
            server.destroy()
            server.waitFor(10, TimeUnit.SECONDS)
            data.deleteRecursively()
        }
    }

    private fun idle() = repeat(5) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); Thread.sleep(100) }
}
