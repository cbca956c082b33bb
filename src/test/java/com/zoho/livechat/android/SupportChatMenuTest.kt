package com.zoho.livechat.android

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ActionMenuView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import appstate.ApplicationManager
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.zoho.ZohoRepo
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.ui.fragments.PrechatFormFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import start.ResponderStandIn
import start.descendants
import start.freePort
import start.networkUp
import start.signInToMain
import start.tap
import start.waitFor
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * The support chat's bar menu, from the app's start against the chat server's stand-in (stubs/livechat-server): once
 * the chat is open, a finger opens the bar's overflow menu; "Email the conversation" refuses a wrong address and sends
 * an address of one's own to the server, which stores it; "End chat", confirmed, ends the chat on the server, the chat
 * shows as ended (no input, no menu) and nothing more is sent. "Support" again, the chat no longer counts as ended, and a
 * new question starts a conversation of its own on the server, as the first did, with its own rows, and it is mailed
 * and ended in turn.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SupportChatMenuTest {

    @Test
    fun theBarsMenuMailsTheTranscriptAndEndsTheChat() = ResponderStandIn().use { standIn ->
        withLiveChatStandIn { app, data, log ->
            val conversation = { JsonParser.parseString(File(data, "conversations.json").readText()).asJsonObject.entrySet().last().value.asJsonObject }

            // Support, at the foot of the side menu, opens the chat; the question sent and the introduction form done, the
            // conversation starts and its operator joins: the chat is open.
            val main = signInToMain(standIn)
            waitFor("the chat service's visitor registered", 60) { idle(); get<ZohoRepo>(ZohoRepo::class.java).isInitialized }
            val chat = openSupport(app, main)
            val input = chat.findViewById<EditText>(R.id.siq_msg_input)
            waitFor("the question in the message box", 20) { idle(); input.text.isNotBlank() }
            ask(chat, "My radio does not connect")
            // A wrong address is refused and reaches nothing; an address of one's own, confirmed, reaches the server.
            pick(chat, app.getString(R.string.livechat_messages_email_dialog_title))
            mail(chat, "robin.hale@")
            assertEquals(app.getString(R.string.livechat_messages_email_wrong), ShadowToast.getTextOfLatestToast())
            assertNull(conversation().get("transcript_requests"))
            mailAndEnd(chat, "robin.hale@example.org", conversation, log)
            assertTrue(ApplicationManager.isChatEnded)

            // Back on the main screen, Support again: a new question of one's own starts a conversation of its own on the
            // server, as the first did, with only its own rows shown; it is mailed and ended in turn.
            chat.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            chat.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            idle()
            val second = openSupport(app, main)
            assertFalse(ApplicationManager.isChatEnded)
            ask(second, "The charger of my radio is broken")
            val started = JsonParser.parseString(File(data, "conversations.json").readText()).asJsonObject
            assertEquals(2, started.size())
            assertEquals(listOf("The charger of my radio is broken", "Thank you for your message. An operator has received it and will answer you here shortly."),
                conversation().getAsJsonArray("messages").map { it.asJsonObject.get("text").asString })
            val rows = second.findViewById<RecyclerView>(R.id.siq_chatmessagesrecylerview).adapter as MessagesAdapter
            assertFalse((0 until rows.itemCount).any { rows.getItem(it)?.content == "My radio does not connect" })
            val question = (0 until rows.itemCount).mapNotNull { rows.getItem(it) }.single { it.content == "The charger of my radio is broken" }
            assertEquals(question.id, conversation().getAsJsonArray("messages")[0].asJsonObject.get("client_message_id").asString)
            mailAndEnd(second, "robin.hale@example.org", conversation, log)
        }
    }

    /** Support, at the foot of the side menu of [main], starts the chat screen. */
    internal fun openSupport(app: android.app.Application, main: Activity): ChatActivity {
        main.findViewById<View>(R.id.sideMenuBottomPartSupport).performClick()
        var opened: Intent? = null
        waitFor("the chat screen started", 30) {
            idle(); opened = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == ChatActivity::class.java.name }; opened != null
        }
        return Robolectric.buildActivity(ChatActivity::class.java, opened).setup().get()
    }

    /**
     * [question] typed into the message box and sent by finger, then the introduction form's button on its row and the
     * form's own button: the conversation starts and its operator joins, the chat open with the operator's reply.
     */
    private fun ask(chat: ChatActivity, question: String) {
        chat.findViewById<EditText>(R.id.siq_msg_input).setText(question)
        finger(chat.findViewById(R.id.siq_send_layout))
        val list = chat.findViewById<RecyclerView>(R.id.siq_chatmessagesrecylerview)
        var formButton: View? = null
        waitFor("the introduction form's button", 20) { idle(); formButton = list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById(R.id.siq_log_button); formButton?.isShown == true }
        finger(formButton!!)
        var form: View? = null
        waitFor("the introduction form", 20) { idle(); form = (chat.supportFragmentManager.findFragmentByTag(PrechatFormFragment::class.java.name) as? PrechatFormFragment)?.view; form?.isShown == true }
        finger(descendants(form!!).first { it is Button })
        waitFor("the chat open with the operator's reply", 30) {
            idle(); (list.adapter as MessagesAdapter).let { a -> a.chat?.status == 2 && (0 until a.itemCount).any { a.getItem(it)?.sender == "operator" } }
        }
    }

    /**
     * "Email the conversation" by the bar's menu with [address], confirmed, reaches the server; then "End chat", confirmed:
     * the server holds the conversation ended, the chat shows as ended, and nothing more is sent.
     */
    private fun mailAndEnd(chat: ChatActivity, address: String, conversation: () -> JsonObject, log: File) {
        val app = chat.application
        pick(chat, app.getString(R.string.livechat_messages_email_dialog_title))
        mail(chat, address)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.livechat_gdpr_emailconfirm, address), descendants(confirm.window!!.decorView).filterIsInstance<TextView>().first { it.isShown && it.text.contains("@") }.text.toString())
        finger(confirm.getButton(DialogInterface.BUTTON_POSITIVE))
        waitFor("the transcript asked for", 20) {
            idle(); conversation().get("transcript_requests")?.asJsonArray?.map { (it as JsonObject).getAsJsonArray("emails").map { e -> e.asString } } == listOf(listOf(address))
        }
        waitFor("the visitor told", 10) { idle(); ShadowToast.getTextOfLatestToast() == app.getString(R.string.livechat_messages_email_success) }

        val stored = conversation().getAsJsonArray("messages").size()
        pick(chat, app.getString(R.string.mobilisten_chat_menu_option_end))
        val end = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.mobilisten_chat_menu_option_end), end.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        finger(end.getButton(DialogInterface.BUTTON_POSITIVE))
        waitFor("the conversation ended on the server", 20) { idle(); conversation().has("ended") }
        val input = chat.findViewById<EditText>(R.id.siq_msg_input)
        waitFor("the chat shown as ended", 20) { idle(); !input.isShown && !end.isShowing && overflow(chat) == null }
        repeat(3) { idle() }
        assertEquals(stored, conversation().getAsJsonArray("messages").size())
        assertFalse(log.readText().substringAfterLast("/end").contains("POST"))
    }

    /** The bar's overflow button, when the bar shows one. */
    private fun overflow(chat: ChatActivity): View? = descendants(chat.window.decorView).firstOrNull {
        it.isShown && (it.layoutParams as? ActionMenuView.LayoutParams)?.isOverflowButton == true
    }

    /** A finger opens the bar's overflow menu, whose entries are drawn on a window of their own, and picks [entry]. */
    internal fun pick(chat: ChatActivity, entry: String) {
        var button: View? = null
        waitFor("the bar's overflow button", 20) { idle(); button = overflow(chat); button != null && button!!.width > 0 }
        finger(button!!)
        var row: View? = null
        waitFor("\"$entry\" in the menu", 10) {
            idle()
            val g = WindowManagerGlobal.getInstance()
            row = g.viewRootNames.map { g.getRootView(it) }.filter { it !== chat.window.decorView }
                .flatMap { descendants(it).toList() }.firstOrNull { it is TextView && it.isShown && it.width > 0 && it.text.toString() == entry }
            row != null
        }
        finger(row!!)
    }

    /** Types [address] into the e-mail dialog and a finger presses its Send. */
    private fun mail(chat: ChatActivity, address: String) {
        var dialog: AlertDialog? = null
        waitFor("the e-mail dialog", 10) { idle(); dialog = ShadowDialog.getLatestDialog() as? AlertDialog; dialog?.isShowing == true && descendants(dialog!!.window!!.decorView).any { it is EditText } }
        descendants(dialog!!.window!!.decorView).filterIsInstance<EditText>().single().setText(address)
        finger(dialog!!.getButton(DialogInterface.BUTTON_POSITIVE))
        idle()
    }

    /** A finger's tap on the middle of [view] on its window, then the chat given time to answer. */
    internal fun finger(view: View) {
        tap(view)
        idle()
    }

    internal fun idle() = repeat(5) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); Thread.sleep(100) }
}

/**
 * Runs [job] with the live chat's stand-in (stubs/livechat-server) on a free port, given its data folder and log: the
 * SDK's setting of its server, kept with its keys on the device, and the device's network up; then the stand-in's log
 * is printed and the stand-in stopped.
 */
internal fun withLiveChatStandIn(job: (app: android.app.Application, data: File, log: File) -> Unit) {
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    val data = Files.createTempDirectory("livechat-data").toFile()
    val port = freePort()
    app.getSharedPreferences("siq_sdk", 0).edit().putString("server_url", "http://127.0.0.1:$port").commit()
    val log = File(data, "server.log")
    val server = ProcessBuilder(File("stubs/livechat-server/run.sh").absolutePath, "--port", "$port", "--data", data.path).redirectErrorStream(true).redirectOutput(log).start()
    try {
        waitFor("the live chat stand-in", 60) { log.readText().contains("http://") }
        networkUp(app)
        job(app, data, log)
    } finally {
        println("The live chat stand-in's log:\n" + log.readText() + "\nLast toast: " + ShadowToast.getTextOfLatestToast())
        server.destroy()
        server.waitFor(10, TimeUnit.SECONDS)
        data.deleteRecursively()
    }
}
