package com.zoho.livechat.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.Rect
import android.net.Uri
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.TextView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.test.core.app.ApplicationProvider
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.zoho.ZohoRepo
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.modules.messages.ui.bottomsheets.MessageActionsBottomSheet
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zoho.livechat.android.modules.messages.ui.fragments.ImageViewerFragment
import com.google.gson.JsonParser
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.fragments.PrechatFormFragment
import com.zoho.livechat.android.ui.activities.ChatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import start.ResponderStandIn
import start.descendants
import start.drawnIn
import start.findFragment
import start.viewWithText
import start.freePort
import start.signInToMain
import start.tap
import start.waitFor
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * The support chat against the chat server's stand-in (stubs/livechat-server), from the app's start: signed in as the
 * seed user `responder`, Support in the side menu opens the chat screen with the app's question in its message box. An
 * empty message is not sent; the first message is the chat's question, on the visitor's side from its send, and the
 * introduction form follows it on the newest row; once the form is done, the conversation starts on the server with the
 * question and the server's department, its operator joins (the SDK's real-time layer, stubs/android) and replies; the
 * question stays the oldest row, and no reopen button and no no-internet bar show. Two more messages are stored and shown in order, newest at
 * the bottom, the visitor's on the right, with no empty edit/reply bar, no scroll-to-end button and no loading row left at
 * the top; Reply on the operator's reply opens the bar, whose dot closes it; attach and send look different and say
 * what they do; a picture picked through the attach button's file option is uploaded and stored, and one the operator
 * sends shows in its row from the server's download; tapping either in the chat opens the image viewer, its title and
 * time whole on the window, light on a dark band over a dark and a light picture; back closes it and the chat's bar is
 * back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SupportChatTest {

    @Test
    fun supportChatSendsAMessageAndAFileAndShowsTheReply() {
        ResponderStandIn().use { standIn -> supportChat(standIn) }
    }

    private fun supportChat(standIn: ResponderStandIn) {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val data = Files.createTempDirectory("livechat-data").toFile()
        val log = File(data, "server.log")
        val port = freePort()
        val server = ProcessBuilder(File("stubs/livechat-server/run.sh").absolutePath, "--port", "$port", "--data", data.path)
            .redirectErrorStream(true).redirectOutput(log).start()
        try {
            waitFor("server", 60) { log.exists() && log.readText().contains("http://") }
            // The SDK's setting of its server, kept with its keys on the device.
            app.getSharedPreferences("siq_sdk", 0).edit().putString("server_url", "http://127.0.0.1:$port").commit()

            // From the app's start: signed in, on the main screen, the chat service has registered the user; Support at
            // the foot of the side menu opens the chat screen.
            val main = signInToMain(standIn)
            waitFor("the chat service's visitor registered", 60) { idle(); get<ZohoRepo>(ZohoRepo::class.java).isInitialized }
            main.findViewById<View>(R.id.sideMenuBottomPartSupport).performClick()
            var opened: Intent? = null
            waitFor("the chat screen started", 30) {
                idle()
                opened = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == ChatActivity::class.java.name }
                opened != null
            }
            val chat = Robolectric.buildActivity(ChatActivity::class.java, opened).setup().get()
            waitFor("the app's question in the message box", 20) {
                idle(); chat.findViewById<EditText>(R.id.siq_msg_input).text.toString() == app.getString(R.string.zohoChatFirstQuestion)
            }

            // Typed and sent with the screen's own send button: an empty field sends nothing; the first message is the
            // chat's question, kept on the device, and the chat's introduction form follows it, whose button (on the
            // newest row, at the bottom) opens the form. Once the form is done, the conversation starts on the server
            // with the question and the department that the server lists; its operator joins and replies.
            val input = chat.findViewById<EditText>(R.id.siq_msg_input)
            val send = chat.findViewById<View>(R.id.siq_send_layout)
            // The attach and send buttons look different and say what they do.
            val look = { id: Int -> (chat.findViewById<ImageView>(id).drawable as GradientDrawable).let { it.shape to it.color?.defaultColor } }
            assertNotEquals(look(R.id.siq_action_button), look(R.id.siq_send_button))
            assertEquals(listOf(R.string.supportChatAttach, R.string.send).map { app.getString(it) },
                listOf(R.id.siq_action_layout, R.id.siq_send_layout).map { chat.findViewById<View>(it).contentDescription?.toString() })
            val list = chat.findViewById<RecyclerView>(R.id.siq_chatmessagesrecylerview)
            val shown = { (list.adapter as? MessagesAdapter)?.let { a -> (0 until a.itemCount).mapNotNull { a.getItem(it) } }.orEmpty() }
            val stored = {
                File(data, "conversations.json").takeIf { it.exists() }?.let { JsonParser.parseString(it.readText()).asJsonObject }
                    ?.entrySet()?.firstOrNull()?.value?.asJsonObject
            }
            val storedTexts = { stored()?.getAsJsonArray("messages")?.map { it.asJsonObject.get("text").asString }.orEmpty() }
            val before = shown().size
            input.setText("")
            send.performClick()
            idle()
            assertEquals(before, shown().size)
            val typeAndSend = { text: String ->
                input.setText(text)
                waitFor("the send button enabled for \"$text\"", 20) { idle(); send.hasOnClickListeners() }
                send.performClick()
                waitFor("\"$text\" on the screen", 20) { idle(); shown().any { it.content == text && it.status == Message.Status.Sent } }
            }
            // The visitor's messages, the first one too, are drawn on the visitor's (end) side, the operator's on the other.
            val side = { match: (Message) -> Boolean ->
                val adapter = list.adapter as MessagesAdapter
                val i = shown().indexOfFirst(match)
                (adapter.onCreateViewHolder(list, adapter.getItemViewType(i)).itemView as LinearLayout).gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK
            }
            typeAndSend("My radio does not connect")
            assertEquals(Gravity.END, side { it.content == "My radio does not connect" })
            waitFor("the introduction form's button on the newest row", 20) {
                idle()
                list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.siq_log_button)?.visibility == View.VISIBLE
            }
            assertEquals(null, stored())
            list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.siq_log_button).performClick()
            var form: PrechatFormFragment? = null
            waitFor("the introduction form", 20) {
                idle(); form = chat.supportFragmentManager.findFragmentByTag(PrechatFormFragment::class.java.name) as? PrechatFormFragment; form?.view != null
            }
            descendants(form!!.requireView()).first { it is Button }.performClick()

            val attach = chat.findViewById<View>(R.id.siq_action_layout)
            waitFor("the conversation started with the question, the operator joined and replied", 30) {
                idle()
                stored()?.get("department_id")?.asString == "1" && storedTexts().firstOrNull() == "My radio does not connect"
                    && CursorUtility.getChat("temp_chid")?.status == 2 && attach.isClickable && attach.visibility == View.VISIBLE
                    && shown().any { it.sender == "operator" && it.content.orEmpty().contains("An operator has received it") }
            }
            // The question stays the oldest row, and no reopen button and no no-internet bar show in the open chat.
            assertEquals("My radio does not connect", shown().last().content)
            assertEquals(false, chat.findViewById<View>(R.id.siq_reopen_button_text).isShown)
            assertEquals(false, chat.findViewById<View>(R.id.siq_noInternet_layout).isShown)
            val visitor = shown().first { it.content == "My radio does not connect" }
            assertEquals(Message.Type.Question, visitor.messageType)
            assertEquals(1, shown().count { it.content == "My radio does not connect" })

            // Two more messages go into the open chat: stored after the question, and shown in that order, newest first
            // from the bottom row, which reaches the list's bottom edge.
            typeAndSend("It shows no signal")
            typeAndSend("Since this morning")
            waitFor("the answers stored", 20) { storedTexts().containsAll(listOf("It shows no signal", "Since this morning")) }
            assertEquals(listOf("My radio does not connect", "It shows no signal", "Since this morning"),
                storedTexts().filter { it in listOf("My radio does not connect", "It shows no signal", "Since this morning") })
            val order = listOf("Since this morning", "It shows no signal", "My radio does not connect").map { text -> shown().indexOfFirst { it.content == text } }
            assertEquals(order.sorted(), order)
            waitFor("the newest row reaching the list's bottom edge", 20) {
                idle()
                list.findViewHolderForAdapterPosition(0)?.itemView?.let { it.top < list.height - list.paddingBottom && it.bottom >= list.height - list.paddingBottom } == true
            }
            // The visitor's row sits on the right, its text at the row's end; no empty edit/reply bar shows above the input.
            val mine = list.findViewHolderForAdapterPosition(shown().indexOfFirst { it.content == "Since this morning" })!!.itemView as ViewGroup
            val text = descendants(mine).first { (it as? TextView)?.text?.toString() == "Since this morning" }
            assertTrue(text.left > mine.paddingLeft && text.right == mine.width - mine.paddingRight)
            assertEquals(0, chat.findViewById<View>(R.id.layout_edit_reply).height)
            // At the newest row the scroll-to-end button is not shown; it has a picture for when it is.
            val toEnd = chat.findViewById<FloatingActionButton>(R.id.fab_scroll_to_end)
            assertTrue(!toEnd.isShown && toEnd.drawable != null)
            // A long press on the operator's reply, then Reply: the bar above the input opens with that reply; its dot closes it.
            val reply = list.findViewHolderForAdapterPosition(shown().indexOfFirst { it.sender == "operator" })!!.itemView
            reply.performLongClick()
            var actions: View? = null
            waitFor("the message's actions", 20) { idle(); actions = findFragment(chat.supportFragmentManager, MessageActionsBottomSheet::class.java)?.view; actions != null }
            viewWithText(actions!!, "Reply", false)!!.performClick()
            val bar = chat.findViewById<View>(R.id.layout_edit_reply)
            waitFor("the reply bar open", 20) { idle(); bar.height > 0 }
            assertTrue(chat.findViewById<TextView>(R.id.edit_or_reply_message_sub_text).text.contains("An operator has received it"))
            chat.findViewById<View>(R.id.edit_or_reply_close).performClick()
            waitFor("the reply bar closed", 20) { idle(); bar.height == 0 }

            // The whole transcript is in: no loading row at the list's top.
            assertEquals(0, (0 until list.adapter!!.itemCount).count { (list.adapter as MessagesAdapter).getItem(it) == null })

            // The operator sends a light picture (cream) from the desk's side; a dark one picked through the attach button
            // (its file option) is uploaded into the conversation.
            val operatorPicture = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFF6F4E8.toInt()) }
            (URL("http://127.0.0.1:$port/desk/conversations/${stored()!!.get("id").asString}/attachments?file_name=meter.png")
                .openConnection() as HttpURLConnection).run {
                requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "image/png")
                outputStream.use { operatorPicture.compress(Bitmap.CompressFormat.PNG, 100, it) }
                assertEquals(200, responseCode)
            }
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
            val photo = File(app.cacheDir, "radio-photo.png")
            val visitorPicture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF1F2A33.toInt()) }
            photo.outputStream().use { visitorPicture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            waitFor("the attach button after the answer, the field emptied", 20) {
                idle(); attach.isClickable && shadowOf(attach).onClickListener != null && input.text.toString() == ""
            }
            val earlierDialog = ShadowDialog.getLatestDialog()
            attach.performClick()
            waitFor("the attach options", 20) { idle(); ShadowDialog.getLatestDialog().let { it !== earlierDialog && it is AlertDialog && it.isShowing } }
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
            var picker: ShadowActivity.IntentForResult? = null
            waitFor("the file picker", 20) { idle(); picker = shadowOf(chat).nextStartedActivityForResult; picker != null }
            assertEquals(Intent.ACTION_GET_CONTENT, picker!!.intent.action)
            shadowOf(chat).receiveResult(picker!!.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

            // The answers and the picture (its copy named with the time it was picked) show as the visitor's, with the
            // operator's replies and picture; the server stored it.
            waitFor("the messages, the picture and the operator's replies on the screen", 30) {
                idle()
                val rows = shown()
                listOf("It shows no signal", "Since this morning").all { text ->
                    rows.any { it.content == text && it.status == Message.Status.Sent && it.sender == visitor.sender }
                } && rows.any { it.attachment?.fileName.orEmpty().matches(Regex("radio-photo.*\\.png")) && it.status == Message.Status.Sent && it.messageType == Message.Type.Image }
                    && rows.any { it.sender == "operator" && it.content.orEmpty().contains("An operator has received it") }
                    && rows.any { it.sender == "operator" && it.content.orEmpty().contains("received your file radio-photo") }
                    && rows.any { it.sender == "operator" && it.messageType == Message.Type.Image }
            }
            assertTrue(File(data, "files").listFiles()!!.any { it.readBytes().contentEquals(photo.readBytes()) })
            listOf("My radio does not connect", "It shows no signal", "Since this morning").forEach { text ->
                assertEquals(text, Gravity.END, side { it.content == text })
            }
            assertEquals(Gravity.START, side { it.sender == "operator" })

            // Each picture, the visitor's and the operator's, is drawn in its row at its own proportions; a finger on it opens
            // the image viewer over the chat, at that picture, with both pictures among its pages. The viewer's title (the
            // sender) and time are drawn whole on the window, not under the chat's bar, which shows again once back closes
            // the viewer, and read light on a dark band over the dark picture and the light one.
            val viewer = { chat.supportFragmentManager.findFragmentByTag(ImageViewerFragment::class.java.name)?.view }
            val chatBar = chat.findViewById<View>(androidx.appcompat.R.id.action_bar_container)
            val place = { v: View -> IntArray(2).also { v.getLocationInWindow(it) }.let { Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) } }
            val window = Rect(0, 0, chat.window.decorView.width, chat.window.decorView.height)
            val lightness = { c: Int -> (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 }
            for ((sender, picture, title) in listOf(Triple(visitor.sender, visitorPicture, "Robin Hale"), Triple("operator", operatorPicture, "Support"))) {
                val position = shown().indexOfFirst { it.messageType == Message.Type.Image && it.sender == sender }
                list.scrollToPosition(position)
                waitFor("the picture's row laid out", 20) { idle(); list.findViewHolderForAdapterPosition(position) != null }
                val row = list.findViewHolderForAdapterPosition(position)!!.itemView as ViewGroup
                val image = (0 until row.childCount).map { row.getChildAt(it) }.first { it is ImageView && it.visibility == View.VISIBLE }
                waitFor("$title's picture drawn in its row", 20) {
                    idle(); drawnIn(chat, image).let { drawn -> drawn.count { it == picture.getPixel(0, 0) } > drawn.size / 2 }
                }
                assertEquals(picture.height.toFloat() / picture.width, image.height.toFloat() / image.width, 0.05f)
                tap(chat, image)
                waitFor("the image viewer at $title's picture", 20) {
                    idle(); viewer()?.findViewById<ViewPager>(R.id.siq_imagepager)?.let { pager ->
                        pager.adapter?.count == 2 && drawnIn(chat, pager).any { it == picture.getPixel(0, 0) }
                    } == true
                }
                listOf(title, "Today, ").map { text -> descendants(viewer()!!).first { (it as? TextView)?.text?.startsWith(text) == true } }.forEach {
                    val drawn = drawnIn(chat, it)
                    assertTrue("${(it as TextView).text} at ${place(it)}, the bar at ${place(chatBar)}", it.isShown && window.contains(place(it))
                        && !(chatBar.isShown && Rect.intersects(place(chatBar), place(it))) && drawn.distinct().size > 1)
                    assertTrue("${it.text} over $title's picture: light on a dark band",
                        lightness(drawn.groupBy { c -> c }.maxBy { e -> e.value.size }.key) < 100 && drawn.any { c -> lightness(c) > 170 })
                }
                for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) chat.window.decorView.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
                waitFor("the viewer closed, the chat's bar shown", 20) { idle(); viewer() == null && chatBar.isShown && chatBar.height > 0 }
            }

        } finally {
            server.destroy()
            server.waitFor(10, TimeUnit.SECONDS)
            data.deleteRecursively()
        }
    }

    private fun idle() = repeat(5) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); Thread.sleep(100) }
}
