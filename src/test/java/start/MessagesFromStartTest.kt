package start

import android.graphics.PixelFormat
import android.graphics.Bitmap
import android.graphics.Rect
import android.widget.RadioButton
import com.calvelia.nfresponder.apis.ui.screens.camera_subapp.CameraFragment
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.ContactListFragment
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.CustomAutoCompleteTextView
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.MessageComposerFragment
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.MessageFrameFragment
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.MessageReaderFragment
import jp.wasabeef.richeditor.RichEditor
import java.net.URL
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import android.graphics.drawable.GradientDrawable

/**
 * From the app's start, the responder opens Messages from the dashboard: the inbox lists a message the dispatcher
 * sent through the responder stand-in; it opens, from the dispatcher under its subject, and is marked read there. A message composed without a recipient,
 * or with an empty body, is refused by the screen; one to a contact picked from the search is sent and stored. A finger on an
 * empty spot of the composer or of a reader (inbox and Sent tab) opens and stores nothing. Drawn as a
 * device draws, so that the inbox's rows are seen on the screen once the reader and the composer close.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessagesFromStartTest {

    @Test
    fun messagesFromTheDashboard() {
        ResponderStandIn().use { standIn ->
            // A message left unread, listed first.
            sendAsDispatcher(standIn.httpsPort, "Hydrant out", "Hydrant 42 is out of service")
            sendAsDispatcher(standIn.httpsPort, "Road closed", "Use the north gate") {
                it.put("Priority", 1).put("UserMessageAttachments", org.json.JSONArray().put(JSONObject().put("FileName", "closure.png")
                    .put("FileUrl", "https://127.0.0.1:${standIn.httpsPort}/files/1/closure.png")))
            }
            val main = signInToMain(standIn)

            // The dashboard's Messages button opens the inbox, which lists the dispatcher's message.
            waitFor("the dashboard's Messages button", 60) { viewWithText(main.window.decorView, "Messages") != null }
            clickableAncestor(viewWithText(main.window.decorView, "Messages")!!).performClick()
            waitFor("the inbox", 30) { fragmentOn<MessageFrameFragment>(main)?.view != null }
            val screen = fragmentOn<MessageFrameFragment>(main)!!.requireView()
            val list = screen.findViewById<ListView>(R.id.messagesList)
            waitFor("the dispatcher's messages", 30) { list.adapter.count == 2 }
            val row = list.adapter.getView(1, null, list)
            assertTrue(viewWithText(row, "Road closed", shown = false) != null)

            // The inbox's buttons and the row's more button show a picture; the tabs read what they list, beside a picture.
            assertShowPictures(screen, R.id.messageSearchButton, R.id.messageFilterButton, R.id.messageComposeButton)
            assertShowPictures(row, R.id.messageLineMoreButton)
            // Pinned from its menu, the row shows the urgent message's marks: urgent, with attachments, pinned.
            val shownRow = { list.getChildAt(1) }
            shownRow().findViewById<View>(R.id.messageLineMoreButton).performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.string.pinMessage))
            waitFor("the row's marks", 30) {
                shownWithPicture(shownRow(), R.id.messageListIncomingIndicatorsUrgent, R.id.messageListIncomingIndicatorsAttach, R.id.messageListPinIndicator)
            }
            assertEquals(listOf("Received", "Sent"), listOf(R.id.messagesReceivedButtonText, R.id.messagesSentButtonText).map { screen.findViewById<TextView>(it).text.toString() })
            assertTrue(listOf(R.id.messagesReceivedButtonIcon, R.id.messagesSentButtonIcon).all { screen.findViewById<ImageView>(it).drawable != null })
            // The search's cancel button says what it does and ends the search.
            screen.findViewById<View>(R.id.messageSearchButton).performClick()
            waitFor("the search's cancel button", 30) { shownWithCaption(screen, R.id.messageSearchCancelButton, R.string.cancel) }
            screen.findViewById<View>(R.id.messageSearchCancelButton).performClick()
            waitFor("the search ended", 30) { !screen.findViewById<View>(R.id.messageSearchBlock).isShown }

            // It opens, from the dispatcher with its subject as the title, and the stand-in has it read by the responder.
            list.performItemClick(row, 1, list.adapter.getItemId(1))
            waitFor("the reader", 30) { fragmentOn<MessageReaderFragment>(main)?.view != null }
            val reader = fragmentOn<MessageReaderFragment>(main)!!.requireView()
            waitFor("the reader's sender and subject", 30) {
                reader.findViewById<TextView>(R.id.messageReaderComposerName).text.toString() == "From Sam Ortega" &&
                    reader.findViewById<TextView>(R.id.messageReaderMessageTitle).text.toString() == "Road closed"
            }
            assertShowPictures(reader, R.id.messageReaderPhotoAttach)
            // A plain message asks for no written reply: no reply box.
            assertFalse(reader.findViewById<View>(R.id.messageReaderEditText).isShown)
            // The reader hides the inbox under it.
            assertEquals(PixelFormat.OPAQUE, screen.findViewById<View>(R.id.messageReaderContainerOverlay).background?.opacity)
            assertTrue("the default sender picture", reader.findViewById<ImageView>(R.id.messageReaderComposerAvatar).drawable != null)
            waitFor("the read status", 30) { standIn.state().contains("\"UserMessageStatus\": 4") }
            // A finger under the reader's content, and at the compose button's place under it, opens nothing.
            val shownOverList = { fragmentOn<MessageFrameFragment>(main)!!.childFragmentManager.fragments.map { it.javaClass } }
            tapSpots(main, reader, listOf(roomUnder(reader, reader.findViewById<View>(R.id.messageReaderSendBlock).parent as View)))
            tap(main, screen.findViewById(R.id.messageComposeButton))
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            assertEquals(listOf(MessageReaderFragment::class.java), shownOverList())

            // Left open 30 s, the reader refreshes every 10 s on the main thread (its send button bound anew) and the app
            // goes on; its reply is then sent, stored, and the reader closes.
            val send = reader.findViewById<View>(R.id.messageReaderSendButton)
            val boundAtOpen = shadowOf(send).onClickListener
            val timerCrashes = java.util.Collections.synchronizedList(ArrayList<Throwable>())
            val handler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, e -> if (thread.name == "Message refesh timer") timerCrashes += e else handler?.uncaughtException(thread, e) }
            val openedAt = System.currentTimeMillis()
            try {
                waitFor("30 s with the reader open", 40) { System.currentTimeMillis() - openedAt > 30_000 }
            } finally {
                Thread.setDefaultUncaughtExceptionHandler(handler)
            }
            assertEquals(listOf<Throwable>(), timerCrashes.toList())
            assertTrue("the reader refreshed", shadowOf(send).onClickListener !== boundAtOpen)
            assertTrue(fragmentOn<MessageReaderFragment>(main)?.isVisible == true && send.isShown && send.width > 0 && (send as TextView).text.isNotBlank())
            tap(main, send)
            waitFor("the reply stored", 30) { standIn.state().contains("\"UserMessageStatus\": 5") }
            waitFor("the reader closed", 30) { fragmentOn<MessageReaderFragment>(main) == null }
            // Once the reader is closed, the inbox's rows show again on the screen.
            waitFor("the inbox's rows drawn", 30) { rowDrawn(main, list) }

            // The composer refuses a message without a recipient.
            tap(main, screen.findViewById(R.id.messageComposeButton))
            waitFor("the composer", 30) { fragmentOn<MessageComposerFragment>(main)?.view != null }
            val composer = fragmentOn<MessageComposerFragment>(main)!!.requireView()
            val body = composer.findViewById<RichEditor>(R.id.richTextEditorTextBox)
            assertShowPictures(composer, R.id.messageComposerPriorityButton, R.id.messageComposerAttachButton, R.id.messageComposerHistoryButton,
                R.id.messageComposerLocationButton, R.id.messageComposerSendButton, R.id.messageComposerRecipientsChevron)
            // A finger beside its header, on its bottom bar's empty spots and at the inbox's compose button's place opens
            // nothing: no reader of the unread message under it, no read status stored, no second composer.
            val statusesStored = { Regex("UpsertUserStatus").findAll(standIn.log.readText()).count() }
            val storedBefore = statusesStored()
            for (bar in listOf(R.id.messageComposerHeader, R.id.messageComposerBottomBar).map { composer.findViewById<ViewGroup>(it) }) tapSpots(main, bar, emptySpots(bar))
            tap(main, screen.findViewById(R.id.messageComposeButton))
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            assertEquals(storedBefore, statusesStored())
            assertEquals(listOf(MessageComposerFragment::class.java), shownOverList())
            // The three kind buttons, tinted alike when not chosen, tell themselves apart by their shape.
            val kinds = listOf(R.id.messageComposerMessageTypeButton, R.id.messageComposerOpenEndedQuestionTypeButton, R.id.messageComposerMultipleChoiceQuestionTypeButton)
            waitFor("the composer's kind buttons", 30) { shownWithPicture(composer, *kinds.toIntArray()) }
            assertEquals(3, kinds.map { composer.findViewById<ImageView>(it).drawable.let { d -> (d as? GradientDrawable)?.shape ?: d.javaClass } }.toSet().size)
            // The composer hides the inbox; a multiple-choice question's add and remove buttons say what they do.
            assertEquals(PixelFormat.OPAQUE, screen.findViewById<View>(R.id.messageComposerConatiner).background?.opacity)
            composer.findViewById<View>(R.id.messageComposerMultipleChoiceQuestionTypeButton).performClick()
            waitFor("the choices' add button", 30) { shownWithCaption(composer, R.id.messageComposerMultipleChoiceAdd, R.string.messagesComposerAddChoice) }
            composer.findViewById<View>(R.id.messageComposerMultipleChoiceAdd).performClick()
            val choices = composer.findViewById<ViewGroup>(R.id.messageComposerMultipleChoiceContainer)
            waitFor("three choices, each with its remove button", 30) { choices.childCount == 3 && descendants(choices).filter { it.id == R.id.messageComposerChoiceRemove }.all { shownWithCaption(it, it.id, R.string.messagesRemove) } }
            composer.findViewById<View>(R.id.messageComposerMessageTypeButton).performClick()

            // The rich-text toolbar shows while the body has focus; Bold formats, and the link dialog's OK inserts the link.
            // Robolectric's web view neither takes focus nor loads the editor's page: both are told as a device's web view tells them.
            val bold = composer.findViewById<View>(R.id.richTextBoldButton)
            body.onFocusChangeListener.onFocusChange(body, true)
            assertTrue("the rich-text toolbar", bold?.isShown == true)
            shadowOf(body).webViewClient.onPageFinished(body, shadowOf(body).lastLoadedUrl)
            bold.performClick()
            assertEquals("javascript:RE.setBold();", shadowOf(body).lastEvaluatedJavascript)
            composer.findViewById<View>(R.id.richTextLinkButton).performClick()
            val linkDialog = ShadowDialog.getLatestDialog()
            linkDialog.findViewById<EditText>(R.id.linkSpecDialogueName).setText("Gate map")
            linkDialog.findViewById<EditText>(R.id.linkSpecDialogueUri).setText("https://maps.example/gate")
            linkDialog.findViewById<View>(R.id.linkSpecDialogueOkButton).performClick()
            assertEquals("javascript:RE.insertLink('https://maps.example/gate', 'Gate map');", shadowOf(body).lastEvaluatedJavascript)
            assertFalse(linkDialog.isShowing)
            body.html = "Meet at the north gate"
            composer.findViewById<EditText>(R.id.messageComposerSubject).setText("Gate")
            composer.findViewById<View>(R.id.messageComposerSendButton).performClick()

            // The recipient is picked from the contact search.
            composer.findViewById<View>(R.id.messageComposerRecipientsChevron).performClick()
            waitFor("the contact list", 30) { fragmentOn<ContactListFragment>(main)?.view != null }
            val contacts = fragmentOn<ContactListFragment>(main)!!.requireView()
            val box = contacts.findViewById<CustomAutoCompleteTextView>(R.id.messageContactListSearchBox)
            box.setText("Ortega")
            waitFor("the contact search", 30) { standIn.logged("GET \\S*/redis/autocomplete_redis/json/1001/1001\\S*searchText=Ortega\\S* -> 200") && box.adapter.count == 1 }
            box.onItemClickListener.onItemClick(null, null, 0, 0)
            // The picked contact is listed with a button that says it removes them.
            val picked = contacts.findViewById<ListView>(R.id.messageContactsSearchList)
            waitFor("the picked contact's remove button", 30) { picked.childCount == 1 && shownWithCaption(picked.getChildAt(0), R.id.messageContactListDeleteUserButton, R.string.messagesRemove) }
            // The picker hides the composer under it: its place on the window is drawn the same with the composer gone.
            val overComposer = drawnIn(main, contacts)
            composer.visibility = View.INVISIBLE
            assertTrue("the composer showing through the picker", overComposer.contentEquals(drawnIn(main, contacts)))
            composer.visibility = View.VISIBLE
            contacts.findViewById<View>(R.id.messageContactsListDoneButton).performClick()
            waitFor("the recipient", 30) { composer.findViewById<TextView>(R.id.messageComposerRecipients).text.contains("Sam Ortega") }
            // Opened again over the message composed to them, the picker takes a finger on its empty spots: the progress
            // bar's blank place before any search, over the composer's Send, sends nothing.
            tap(main, composer.findViewById(R.id.messageComposerRecipientsChevron))
            waitFor("the contact list again", 30) { fragmentOn<ContactListFragment>(main)?.view?.isShown == true }
            val picker = fragmentOn<ContactListFragment>(main)!!.requireView()
            // The empty spots of its top row, among them the progress bar's place, shown before any search.
            val spinner = picker.findViewById<View>(R.id.messageAutoCompleteSpinner)
            assertTrue(spinner.isShown && spinner.width > 0)
            val topRow = spinner.parent as ViewGroup
            tapSpots(main, topRow, emptySpots(topRow))
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            assertFalse("a finger on the picker sent the message", standIn.logged("POST /api/en-us/Messages/Send/"))
            tap(main, picker.findViewById(R.id.messageContactsListDoneButton))
            waitFor("the picker closed", 30) { fragmentOn<ContactListFragment>(main) == null }

            // An empty body is refused; with the body, the message is sent and stored.
            body.html = ""
            composer.findViewById<View>(R.id.messageComposerSendButton).performClick()
            org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
            assertFalse(standIn.logged("POST /api/en-us/Messages/Send/"))
            body.html = "Meet at the north gate"
            tap(main, composer.findViewById(R.id.messageComposerSendButton))
            waitFor("the sent message", 30) { standIn.logged("POST /api/en-us/Messages/Send/json/1001/1001\\S* -> 200") }
            // The composer closes and the list's rows show again on the screen.
            waitFor("the composer closed and the rows drawn", 30) { fragmentOn<MessageComposerFragment>(main) == null && rowDrawn(main, list) }
            assertTrue(standIn.state().contains("\"Header\": \"Gate\""))
            assertTrue(standIn.state().contains("\"RecipientId\": 5002"))
            assertEquals(1, Regex("POST /api/en-us/Messages/Send/").findAll(standIn.log.readText()).count())

            // The Sent tab's reader, opened by finger, takes a finger under its report and at the compose button's place
            // (no second reader, no composer), and its own tab opens the message.
            tap(main, list.getChildAt(0))
            waitFor("the Sent tab's reader", 30) { fragmentOn<MessageReaderFragment>(main)?.view?.isShown == true }
            val sentReader = fragmentOn<MessageReaderFragment>(main)!!.requireView()
            tapSpots(main, sentReader, listOf(roomUnder(sentReader, sentReader.findViewById<View>(R.id.messageReaderDownloadButton).parent as View)))
            tap(main, screen.findViewById(R.id.messageComposeButton))
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            assertEquals(listOf(MessageReaderFragment::class.java), shownOverList())
            tap(main, sentReader.findViewById(R.id.duetSwitcherButton2))
            assertEquals(1, sentReader.findViewById<android.widget.ViewSwitcher>(R.id.duetSwitcherContentArea).displayedChild)
        }
    }
}

/**
 * From the app's start, the responder answers the dispatcher's multiple-choice question that asks for a photo: a finger
 * picks a choice, the photo taken with the app's camera is uploaded, and the reply is stored with the chosen answer's
 * AnswerId and the photo (a class of its own: each test class starts the app once). Drawn as a device draws, so that
 * the camera's JPEG decodes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessagesFromStartReplyTest {

    @Test
    fun multipleChoiceQuestionAnsweredWithAPhoto() {
        ResponderStandIn().use { standIn ->
            // The dispatcher's question, its choices as the app's composer sends them (their texts), asking for a photo.
            sendAsDispatcher(standIn.httpsPort, "Gate status", "Is the north gate open?") {
                it.put("KindId", 4).put("RequestPhoto", true)
                    .put("MultipleChoices", JSONArray().put(JSONObject().put("AnswerText", "Open")).put(JSONObject().put("AnswerText", "Shut")))
            }
            val main = signInToMain(standIn)
            waitFor("the dashboard's Messages button", 60) { viewWithText(main.window.decorView, "Messages") != null }
            clickableAncestor(viewWithText(main.window.decorView, "Messages")!!).performClick()
            val inbox = { fragmentOn<MessageFrameFragment>(main)?.view?.findViewById<ListView>(R.id.messagesList) }
            waitFor("the question", 30) { inbox()?.adapter?.count == 1 }
            inbox()!!.run { performItemClick(adapter.getView(0, null, this), 0, adapter.getItemId(0)) }
            // A finger's tap on [view], scrolled into sight as the user scrolls the reader to it.
            val scrollAndTap = { view: View ->
                view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
                ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
                tap(main, view)
            }
            val reader = { fragmentOn<MessageReaderFragment>(main)!!.requireView() }
            val shut = { descendants(reader()).filterIsInstance<RadioButton>().firstOrNull { it.text == "Shut" } }
            waitFor("the question's choices", 30) { fragmentOn<MessageReaderFragment>(main)?.view != null && shut() != null }
            scrollAndTap(shut()!!)
            assertTrue(shut()!!.isChecked)

            scrollAndTap(reader().findViewById(R.id.messageReaderPhotoAttach))
            waitFor("the camera", 30) { fragmentOn<CameraFragment>(main)?.view != null }
            tap(main, fragmentOn<CameraFragment>(main)!!.requireView().findViewById(R.id.miniCameraCapture))
            waitFor("the photo uploaded", 30) { standIn.logged("POST \\S*/Files/UploadFile/json/1001/1001 -> 200") }
            waitFor("the camera closed", 30) { fragmentOn<CameraFragment>(main) == null }
            scrollAndTap(reader().findViewById(R.id.messageReaderSendButton))
            waitFor("the reply stored", 30) { standIn.state().contains("\"UserMessageStatus\": 5") }
            val messages = JSONObject(standIn.state()).getJSONArray("Messages")
            val question = (0 until messages.length()).map(messages::getJSONObject).first { it.getString("Header") == "Gate status" }
            val reply = question.getJSONArray("UserMessageResponses").getJSONObject(0)
            assertEquals(question.getJSONArray("MultipleChoices").getJSONObject(1).getLong("AnswerId"), reply.getLong("AnswerId"))
            assertTrue(reply.getString("UserPhotoUrl").isNotBlank())
        }
    }
}

/**
 * From the app's start, the responder composes a message whose formatted body is over the composer's limit of 1000
 * characters as markup but not as text: the whole text is stored, and no markup cut mid-tag (a class of its own: each
 * test class starts the app once).
 */
@RunWith(RobolectricTestRunner::class)
class MessagesFromStartHtmlTest {

    @Test
    fun formattedMessageOverTheLimit() {
        ResponderStandIn().use { standIn ->
            val main = signInToMain(standIn)
            waitFor("the dashboard's Messages button", 60) { viewWithText(main.window.decorView, "Messages") != null }
            clickableAncestor(viewWithText(main.window.decorView, "Messages")!!).performClick()
            waitFor("the inbox", 30) { fragmentOn<MessageFrameFragment>(main)?.view != null }
            fragmentOn<MessageFrameFragment>(main)!!.requireView().findViewById<View>(R.id.messageComposeButton).performClick()
            waitFor("the composer", 30) { fragmentOn<MessageComposerFragment>(main)?.view != null }
            val composer = fragmentOn<MessageComposerFragment>(main)!!.requireView()
            composer.findViewById<View>(R.id.messageComposerRecipientsChevron).performClick()
            waitFor("the contact list", 30) { fragmentOn<ContactListFragment>(main)?.view != null }
            val contacts = fragmentOn<ContactListFragment>(main)!!.requireView()
            val box = contacts.findViewById<CustomAutoCompleteTextView>(R.id.messageContactListSearchBox)
            box.setText("Ortega")
            waitFor("the contact search", 30) { box.adapter?.count == 1 }
            box.onItemClickListener.onItemClick(null, null, 0, 0)
            contacts.findViewById<View>(R.id.messageContactsListDoneButton).performClick()
            waitFor("the recipient", 30) { composer.findViewById<TextView>(R.id.messageComposerRecipients).text.contains("Sam Ortega") }
            // 690 characters of text in 30 bold paragraphs, 1080 characters of markup.
            val html = "<p><b>Meet at the north gate.</b></p>".repeat(30)
            composer.findViewById<RichEditor>(R.id.richTextEditorTextBox).html = html
            composer.findViewById<EditText>(R.id.messageComposerSubject).setText("Gate")
            composer.findViewById<View>(R.id.messageComposerSendButton).performClick()
            waitFor("the sent message", 30) { standIn.logged("POST /api/en-us/Messages/Send/json/1001/1001\\S* -> 200") }
            val messages = JSONObject(standIn.state()).getJSONArray("Messages")
            val sent = (0 until messages.length()).map(messages::getJSONObject).first { it.getString("Header") == "Gate" }
            assertEquals("Meet at the north gate.".repeat(30), sent.getString("Message").replace("\n", ""))
            assertTrue(sent.getString("MessageHtml"), sent.getString("MessageHtml").let { it == "" || it == html })
        }
    }
}

/** The empty spots of [row], in its own coordinates: the places of its parts that take no touch, the room above and below each part, and the room after its last part. */
private fun emptySpots(row: ViewGroup): List<Rect> {
    val parts = (0 until row.childCount).map(row::getChildAt).filter { it.visibility != View.GONE }
    return (parts.flatMap { part ->
        listOfNotNull(Rect(part.left, part.top, part.right, part.bottom).takeUnless { part.isClickable },
            Rect(part.left, 0, part.right, part.top), Rect(part.left, part.bottom, part.right, row.height))
    } + Rect(parts.maxOf { it.right }, 0, row.width, row.height)).filterNot { it.isEmpty }
}

/** The room of [reader] under [content] (a view in it), in the reader's own coordinates. */
private fun roomUnder(reader: View, content: View): Rect {
    val top = IntArray(2).also(content::getLocationInWindow)[1] + content.height - IntArray(2).also(reader::getLocationInWindow)[1]
    return Rect(0, top, reader.width, reader.height).also { assertFalse("no room under the content", it.isEmpty) }
}

/** A finger on the middle of each of [spots] (in [view]'s own coordinates): down and up at its place on [activity]'s window. */
private fun tapSpots(activity: android.app.Activity, view: View, spots: List<Rect>) {
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    for (spot in spots) {
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + spot.exactCenterX(), at[1] + spot.exactCenterY(), 0))
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
    }
}

/** Whether the first row of [list] is seen on [activity]'s screen as drawn: its place there shows more than one colour (its texts), not a cover. */
private fun rowDrawn(activity: android.app.Activity, list: ListView): Boolean {
    val row = list.getChildAt(0) ?: return false
    return row.isShown && drawnIn(activity, row).distinct().size > 1
}

/** The pixels of [activity]'s screen, as drawn, at the place of [view] (none where it has no size on the screen). */
internal fun drawnIn(activity: android.app.Activity, view: View): IntArray {
    val screen = activity.window.decorView
    val drawn = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888).also { screen.draw(android.graphics.Canvas(it)) }
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val height = minOf(view.height, screen.height - at[1])
    if (view.width <= 0 || height <= 0) return IntArray(0)
    return IntArray(view.width * height).also { drawn.getPixels(it, 0, view.width, at[0], at[1], view.width, height) }
}

/** Whether the view [id] under [view] is shown, laid out with a size, and reads as the string [caption]. */
private fun shownWithCaption(view: View, id: Int, caption: Int) = view.findViewById<TextView>(id).let {
    it.isShown && it.width > 0 && it.height > 0 && it.text.toString() == view.context.getString(caption)
}

/** Each of [ids] under [view] shows a picture and says what it does. */
private fun assertShowPictures(view: View, vararg ids: Int) = ids.forEach {
    val image = view.findViewById<ImageView>(it)
    assertTrue(view.resources.getResourceEntryName(it), image.drawable != null && !image.contentDescription.isNullOrBlank())
}

/** Whether each of [ids] under [view] is shown, laid out with a size, with a picture that says what it shows. */
internal fun shownWithPicture(view: View, vararg ids: Int) = ids.all {
    val image = view.findViewById<ImageView>(it)
    image.isShown && image.width > 0 && image.height > 0 && image.drawable != null && !image.contentDescription.isNullOrBlank()
}

/** The dispatcher signs in to the stand-in and sends the responder a message ([more] of its fields set), as the dispatch console would; the message's id. */
internal fun sendAsDispatcher(httpsPort: Int, header: String, text: String, more: (JSONObject) -> Unit = {}): Long {
    val base = "https://127.0.0.1:$httpsPort/api/en"
    val token = JSONObject(post("$base/OAuth/AccessToken/json/1001/1001", "grant_type=password2",
        "Basic " + Base64.getEncoder().encodeToString("dispatcher;Dispatcher#2026".toByteArray()))).getString("access_token")
    return JSONObject(post("$base/Messages/Send/json/1001/1001", JSONObject().put("UserMessage", JSONObject().put("KindId", 1).put("Header", header)
        .put("Message", text).put("MessageHtml", text).put("MessageRecipients", org.json.JSONArray().put(JSONObject().put("RecipientId", 5001).put("RecipientType", 1))).also(more)).toString(),
        "Bearer $token")).getLong("Id")
}

private fun post(url: String, body: String, auth: String): String {
    val c = URL(url).openConnection() as HttpsURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.setRequestProperty("Authorization", auth)
    c.setRequestProperty("Content-Type", if (body.startsWith("{")) "application/json" else "application/x-www-form-urlencoded")
    c.outputStream.use { it.write(body.toByteArray()) }
    return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }.also { assertTrue(c.responseCode == 200) }
}
