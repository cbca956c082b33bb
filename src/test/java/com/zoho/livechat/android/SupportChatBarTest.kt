package com.zoho.livechat.android

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.zoho.ZohoRepo
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.ui.fragments.PrechatFormFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import start.ResponderStandIn
import start.descendants
import start.drawnIn
import start.signInToMain
import start.waitFor

/**
 * The support chat's bar, from the app's start against the chat server's stand-in (stubs/livechat-server): the question
 * sent, it reads the chat's title and the waiting line, then the operator's name once one joined, drawn on the bar. Left
 * and "Support" opened again on the open chat, it still reads so, and a finger on its overflow offers "Email the
 * conversation" and "End chat".
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SupportChatBarTest {

    /** The menu test's finger, waits and ways to the chat and its bar's menu. */
    private val menu = SupportChatMenuTest()

    @Test
    fun theBarReadsTheChatsStateAndOffersItsMenuWhenOpenedAgain() = ResponderStandIn().use { standIn ->
        withLiveChatStandIn { app, _, _ ->
            val main = signInToMain(standIn)
            waitFor("the chat service's visitor registered", 60) { menu.idle(); get<ZohoRepo>(ZohoRepo::class.java).isInitialized }

            // The question sent by finger, the chat waits for the visitor's details: the bar reads so under the title.
            val chat = menu.openSupport(app, main)
            val input = chat.findViewById<EditText>(R.id.siq_msg_input)
            waitFor("the question in the message box", 20) { menu.idle(); input.text.isNotBlank() }
            input.setText("My radio does not connect")
            menu.finger(chat.findViewById(R.id.siq_send_layout))
            val title = app.getString(R.string.livechat_messages_title)
            assertBar(chat, title, app.getString(R.string.livechat_conversation_subtitle_waiting_details))

            // The introduction form done, the operator joins: the bar reads the operator's name under the title.
            val list = chat.findViewById<RecyclerView>(R.id.siq_chatmessagesrecylerview)
            var formButton: View? = null
            waitFor("the introduction form's button", 20) { menu.idle(); formButton = list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById(R.id.siq_log_button); formButton?.isShown == true }
            menu.finger(formButton!!)
            var form: View? = null
            waitFor("the introduction form", 20) { menu.idle(); form = (chat.supportFragmentManager.findFragmentByTag(PrechatFormFragment::class.java.name) as? PrechatFormFragment)?.view; form?.isShown == true }
            menu.finger(descendants(form!!).first { it is Button })
            assertBar(chat, title, "Support")

            // Left, and Support again on the open chat: the bar still reads so, and its overflow offers the chat's menu.
            chat.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            chat.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            menu.idle()
            val again = menu.openSupport(app, main)
            assertBar(again, title, "Support")
            menu.pick(again, app.getString(R.string.livechat_messages_email_dialog_title))
            waitFor("the e-mail dialog", 10) { menu.idle(); (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && descendants(it.window!!.decorView).any { v -> v is EditText } } == true }
            menu.finger((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE))
            menu.pick(again, app.getString(R.string.mobilisten_chat_menu_option_end))
            waitFor("the end chat dialog", 10) { menu.idle(); (ShadowDialog.getLatestDialog() as AlertDialog).let { it.isShowing && it.getButton(DialogInterface.BUTTON_POSITIVE).text == app.getString(R.string.mobilisten_chat_menu_option_end) } }
        }
    }

    /** [chat]'s bar comes to read [lines] (title first), each drawn on the window: its place shows more than its background. */
    private fun assertBar(chat: ChatActivity, vararg lines: String) {
        val bar = { descendants(chat.findViewById(androidx.appcompat.R.id.action_bar)).filterIsInstance<TextView>().filter { it.isShown && it.width > 0 }.toList() }
        waitFor("the bar reading ${lines.toList()}", 30) { menu.idle(); bar().map { it.text.toString() } == lines.toList() }
        bar().forEach { assertTrue("\"${it.text}\" drawn on the bar", drawnIn(chat, it).distinct().size > 1) }
    }
}
