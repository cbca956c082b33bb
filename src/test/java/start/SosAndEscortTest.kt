package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ListView
import android.widget.SeekBar
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.policy2.PolicyRepository
import com.calvelia.nfresponder.apis.features.policies.model.AppStatePolicy
import com.calvelia.nfresponder.apis.features.policies.model.LocationAccuracy
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.panic.EscortModel
import com.calvelia.nfresponder.apis.model.panic.ui.CancelSosAction
import com.calvelia.nfresponder.apis.model.panic.ui.CancelSosConfig
import com.calvelia.nfresponder.apis.model.panic.ui.CancelSosViewModel
import com.calvelia.nfresponder.apis.subsystems.escortsubsystem.EscortFragment
import com.calvelia.nfresponder.apis.ui.screens.LogChatFragment
import com.calvelia.nfresponder.apis.ui.screens.PanicActivity
import com.calvelia.nfresponder.apis.ui.screens.PanicSliderFragment
import com.calvelia.nfresponder.apis.ui.screens.PanicStateFragment
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import io.socket.client.IO
import io.socket.client.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

/**
 * From the app's start, the responder presses the dashboard's SOS button: the slider shows over the main screen,
 * a full slide runs the countdown and raises an SOS that the responder stand-in stores with the device's position,
 * and the panic state screen opens with its map and the incident's chat, which lists the user's line and the dispatcher's
 * (through the chat stand-in, stubs/chat-server) a row each, and no video controls with the video off; the SOS is cancelled with the
 * password; meanwhile the incident's talk channel is fetched. Then the escort screen lists the lines of two contacts
 * added through its link to the contacts page, a row each, the seed's escort (en-route) rate is among the saved
 * policies, an escort is started, restarted and stopped from the escort screen's own controls, and the flick broadcast's escort is stored,
 * then deleted when the escort model shuts down.
 * On the way, the countdown's, panic screen's, cancel screen's and escort screen's buttons and labels say what they do.
 */
@RunWith(RobolectricTestRunner::class)
class SosAndEscortTest {

    @Test
    fun sosAndEscortFromTheDashboard() = withChatServer(::sosAndEscort)

    private fun sosAndEscort(standIn: ResponderStandIn, chatPort: Int) {
        val main = signInToMain(standIn)
        val app = main.application
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        val fix = { locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.2053; longitude = 0.1218; accuracy = 5f; time = System.currentTimeMillis() }) }
        fix()

        // The dashboard's SOS button shows the slider over the main screen.
        val slider = openSosSlider(main)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.overlayLayout).visibility)

        // A full slide runs the countdown; the SOS reaches the stand-in with the user's position.
        slide(slider.slider!!)
        assertEquals(View.GONE, main.findViewById<View>(R.id.overlayLayout).visibility)
        val panic = follow(main) as PanicActivity
        var countdown: View? = null
        waitFor("the countdown", 10) { countdown = panic.supportFragmentManager.findFragmentByTag("CountdownFragmentTag")?.view; countdown != null }
        assertCaptions(countdown!!, R.id.panicCountdownCancelButton to R.string.cancelSos, R.id.countdownSosText2 to R.string.sos)
        waitFor("the SOS incident", 60) {
            fix()
            standIn.logged("POST \\S*/Incident/Upsert/json/1001/1001\\S* -> 200")
        }
        val details = sosIncident(standIn).getJSONObject("Details")
        assertEquals(3, details.getInt("OpenedByClient"))
        assertEquals(52.2053, details.getDouble("Latitude"), 1e-6)
        assertEquals(0.1218, details.getDouble("Longtitude"), 1e-6)
        assertTrue(standIn.logged("GET \\S*/ControlCenter/EmergencyPhone/json/1001/1001\\S* -> 200"))
        // The SOS incident's talk channel, as the panic model and the panic screen ask for it.
        val incidentId = sosIncident(standIn).getLong("IncidentId")
        waitFor("the incident's channel", 30) { standIn.logged("GET \\S*/V2/PTT/groups/incident/$incidentId -> 200") }
        assertTrue(!standIn.logged("GET \\S*/V2/PTT/groups/incident/\\S* -> 404"))

        // The panic state screen, with its map and incident chat containers.
        var state: PanicStateFragment? = null
        waitFor("the panic state screen", 30) {
            state = panic.supportFragmentManager.findFragmentById(R.id.panicMasterLayout) as? PanicStateFragment
            state?.view != null
        }
        assertNotNull(state!!.view!!.findViewById<ViewGroup>(R.id.panicMapFragmentParent))
        assertTrue(state!!.childFragmentManager.findFragmentById(R.id.panicMessengerContainer) is LogChatFragment)
        assertCaptions(state!!.view!!, R.id.panicStopCameraButton to R.string.stopVideo, R.id.panicStateSendButton to R.string.send)
        // With the organisation's video off, no "Stop video"; the talk button has a picture.
        assertFalse(state!!.view!!.findViewById<View>(R.id.panicStopCameraButton).isShown)
        assertNotNull(state!!.view!!.findViewById<ImageButton>(R.id.pttImageButton).drawable)
        // The incident chat: no support-chat controls; the user's line and the dispatcher's, each in its own row.
        val chatView = state!!.view!!.findViewById<View>(R.id.panicMessengerContainer)
        assertNull(chatView.findViewById<View>(R.id.siq_msg_input))
        waitFor("the incident chat joined", 30) { File(standIn.data, "chat-server.log").readText().contains("room:join incident:$incidentId user 5001") }
        chatView.findViewById<TextView>(R.id.panicStateEditText).text = "I am at the north gate"
        chatView.findViewById<View>(R.id.panicStateSendButton).performClick()
        val lines = chatView.findViewById<ListView>(R.id.panicStateChatList)
        waitFor("the user's line", 30) { lines.adapter.count == 1 }
        val dispatcher = dispatcherSays(standIn, chatPort, incidentId, "Help is on the way")
        waitFor("the dispatcher's line", 30) { lines.adapter.count == 2 }
        dispatcher.close()
        assertEquals(listOf("Mine" to "I am at the north gate", "Their" to "Help is on the way"), (0 until 2).map { i ->
            lines.adapter.getView(i, null, lines).let { it.tag to it.findViewById<TextView>(R.id.panicStateChatLineText).text.toString() }
        })

        // Cancelling with the right password ends the SOS on the stand-in.
        slide(state!!.view!!.findViewById(R.id.panicCancelSlider))
        val cancel = follow(panic)
        // The password field's placeholder says what the field wants.
        val texts = screenNodes(cancel).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
        assertReadsAsText(cancel, R.string.value, texts.first { it == cancel.getString(R.string.value) })
        cancelWithPassword(cancel, "Responder#2026", standIn)
        assertTrue(sosIncident(standIn).getBoolean("IsClosed"))

        // An escort started, restarted and stopped from the escort screen's own controls.
        var escort: View? = null
        waitFor("the dashboard's Escort button", 30) { escort = buttonNamed(main.window.decorView, "Escort"); escort != null }
        escort!!.performClick()
        // With no contacts yet, the list shows a row that says so; the list's title and the SOS slider's line are captioned.
        waitFor("the empty contacts row", 30) {
            main.findViewById<ViewGroup>(R.id.escortEmergencyContactsList)?.let { viewWithText(it, main.getString(R.string.escortNoContacts), false) } != null
        }
        assertCaptions(main.window.decorView, R.id.escortEmergencyContactsListTitle to R.string.contacts, R.id.escortStartSosText to R.string.slideForSos)
        // The escort screen's link to the contacts page: a contact added there is listed on the escort screen.
        clickWhenShown(main, R.id.escortInAdditionContactsExplanation)
        var page: String? = null
        waitFor("the contacts page", 30) { page = main.findViewById<WebView>(R.id.fragmentWebView)?.let { shadowOf(it).lastLoadedUrl }; page != null }
        for (contact in listOf("FirstName=Ada&LastName=Byron&Email=ada%40example.org&PhoneNumber1=%2B441223000111",
                "FirstName=Grace&LastName=Hopper&Email=grace%40example.org&PhoneNumber1=%2B441223000222")) {
            (URL(page).openConnection() as HttpsURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                outputStream.use { it.write(contact.toByteArray()) }
                assertEquals(200, responseCode)
            }
        }
        main.onBackPressedDispatcher.onBackPressed()
        clickWhenShown(main, R.id.escortUpdateContactsButton, R.string.refresh)
        // Each contact's phone and e-mail, a row each, in the contacts' order.
        val rows = { id: Int -> main.findViewById<ViewGroup>(R.id.escortEmergencyContactsList).let { list -> (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id)?.text?.toString() } } }
        waitFor("the contacts listed", 30) { rows(R.id.escortListContactLineContact) == listOf("+441223000111", "ada@example.org", "+441223000222", "grace@example.org") }
        assertEquals(listOf("Ada Byron", "Ada Byron", "Grace Hopper", "Grace Hopper"), rows(R.id.escortListContactLineText))
        assertTrue(standIn.logged("GET \\S*/Assets/UserSOSAssetsQuery/json/1001/1001\\?UserId=5001 -> 200"))
        // The seed's escort (en-route) tracking rate, saved as the app's policies.
        waitFor("the escort rate saved", 30) {
            startServices(app)
            (GlobalContext.get().get<PolicyRepository>().policies() as StateFlow<List<AppStatePolicy>>).value.contains(AppStatePolicy.EnRoute(30, LocationAccuracy.High))
        }
        var start: View? = null
        waitFor("the start button", 30) { start = find(main.window.decorView) { it.id == R.id.escort_setup_button_start && it.isEnabled }; start != null }
        start!!.performClick()
        // The press (the escort being set), then the screen redrawn for it: the start button takes no second press.
        val looper = shadowOf(Looper.getMainLooper())
        repeat(100) { if (EscortModel.getOrCreate(app).state == EscortModel.State.DISARMED) looper.runOneTask() }
        looper.runOneTask()
        assertNull(find(main.window.decorView) { it.id == R.id.escort_setup_button_start && it.isEnabled })
        waitFor("the escort stored", 30) { standIn.logged("POST \\S*/Escort/upsert/\\S* -> 200") }
        val firstEnd = escorts(standIn).getJSONObject(0).getString("ActivationTime")
        clickWhenShown(main, R.id.escort_countdown_button_extend, R.string.escortExtend)
        main.findViewById<SeekBar>(R.id.escort_setup_snooze_slide).progress = 3
        clickWhenShown(main, R.id.escort_setup_button_restart, R.string.escortRestart)
        waitFor("the escort extended", 30) {
            escorts(standIn).optJSONObject(0)?.getString("ActivationTime")?.let { it > firstEnd } == true
        }
        clickWhenShown(main, R.id.escort_countdown_button_cancel, R.string.escortStop)
        waitFor("the escort deleted", 30) { standIn.logged("POST \\S*/Escort/delete/\\S* -> 200") }
        assertEquals(0, escorts(standIn).length())

        // The flick broadcast's escort is stored.
        app.sendBroadcast(Intent("nowforce.sos").setPackage(app.packageName))
        waitFor("the flick's escort", 30) { escorts(standIn).length() == 1 }

        // Shutting the escort model down (as signing out does) with the escort on removes it from the stand-in.
        launchOnMain { EscortModel.shutdown() }
        waitFor("the escort deleted at shutdown", 30) { escorts(standIn).length() == 0 }
    }

    /** The seed's dispatcher signs in on the stand-in and says [text] in the incident's chat, through the chat stand-in. */
    private fun dispatcherSays(standIn: ResponderStandIn, chatPort: Int, incidentId: Long, text: String): Socket {
        val token = dispatcherToken(standIn.httpsPort)
        val socket = IO.socket("http://127.0.0.1:$chatPort", IO.Options().apply { query = "token=$token" }).connect()
        waitFor("the dispatcher's chat socket", 30) { socket.connected() }
        socket.emit("message:send", JSONObject().put("entityType", "incident").put("entityId", "$incidentId")
            .put("payload", text).put("payloadType", "text").put("sourceType", 2))
        return socket
    }

    private fun escorts(standIn: ResponderStandIn) = JSONObject(standIn.state()).getJSONArray("Escorts")

    private fun sosIncident(standIn: ResponderStandIn): JSONObject =
        JSONObject(standIn.state()).getJSONArray("Incidents").let { all -> (0 until all.length()).map { all.getJSONObject(it) } }
            .single { it.getBoolean("IsSos") }

    /** Clicks view [id] once shown and enabled, after checking that it reads string [caption]. */
    private fun clickWhenShown(activity: Activity, id: Int, caption: Int? = null) {
        var target: View? = null
        waitFor("view ${activity.resources.getResourceEntryName(id)}", 30) {
            target = find(activity.window.decorView) { it.id == id && it.isEnabled }
            target != null
        }
        caption?.let { assertCaptions(target!!, id to it) }
        target!!.performClick()
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
    }

    /** Each view under [root] with the id of a pair reads the pair's string. */
    private fun assertCaptions(root: View, vararg captions: Pair<Int, Int>) =
        captions.forEach { (id, text) -> assertEquals(root.context.getString(text), root.findViewById<TextView>(id).text.toString()) }
}

/**
 * From the app's start, the responder opens the escort screen from the dashboard; its view destroyed and created again
 * on the same fragment (detached and attached), the new view lists the contacts again (a class of its own: each test
 * class starts the app once).
 */
@RunWith(RobolectricTestRunner::class)
class EscortViewAgainTest {

    @Test
    fun contactsListedInANewView() {
        ResponderStandIn().use { standIn ->
            val main = signInToMain(standIn)
            var escort: View? = null
            waitFor("the dashboard's Escort button", 60) { escort = buttonNamed(main.window.decorView, "Escort"); escort != null }
            escort!!.performClick()
            val emptyRow = { main.findViewById<ViewGroup>(R.id.escortEmergencyContactsList)?.let { viewWithText(it, main.getString(R.string.escortNoContacts), false) } != null }
            waitFor("the empty contacts row", 30, emptyRow)
            val fragment = fragmentOn<EscortFragment>(main)!!
            val first = fragment.requireView()
            fragment.parentFragmentManager.beginTransaction().detach(fragment).commitNow()
            fragment.parentFragmentManager.beginTransaction().attach(fragment).commitNow()
            assertTrue(fragment.requireView() !== first)
            waitFor("the empty contacts row in the new view", 30, emptyRow)
        }
    }
}

// The dashboard's SOS button and the SOS slider as a finger meets them (shared with SosVideoTest).

/** The responder stand-in with the chat stand-in (stubs/chat-server) on its data, as the organisations' chat, for [job]. */
internal fun withChatServer(job: (ResponderStandIn, Int) -> Unit) {
    val chatPort = freePort()
    ResponderStandIn("--chat-url", "http://127.0.0.1:$chatPort").use { standIn ->
        val chatServer = ProcessBuilder(File("stubs/chat-server/run.sh").absolutePath, "--port", "$chatPort", "--data", standIn.data.path)
            .redirectErrorStream(true).redirectOutput(File(standIn.data, "chat-server.log")).start()
        try { job(standIn, chatPort) } finally { chatServer.destroy() }
    }
}

/** The dashboard button whose caption is [text]. */
internal fun buttonNamed(root: View, text: String): View? {
    val caption = find(root) { it.id == R.id.dashboardButtonText && (it as TextView).text.toString() == text } ?: return null
    var v: View = caption
    while (v.parent is View && (v.parent as View).id != R.id.dashboardToolbar) v = v.parent as View
    return v
}

internal fun find(v: View, match: (View) -> Boolean): View? {
    if (v.isShown && match(v)) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), match)?.let { return it }
    return null
}

/** A finger pressed at the slider's start and drawn to its end; given its window's [root], at the slider's place there. */
internal fun slide(bar: SeekBar, root: View = bar) {
    val at = IntArray(2).also { if (root !== bar) bar.getLocationInWindow(it) }
    val finger = { action: Int, x: Float -> root.dispatchTouchEvent(touch(action, at[0] + x, at[1] + bar.height / 2f)) }
    finger(MotionEvent.ACTION_DOWN, bar.paddingLeft.toFloat())
    for (x in listOf(0.3f, 0.6f, 0.9f, 1f)) finger(MotionEvent.ACTION_MOVE, bar.width * x)
    finger(MotionEvent.ACTION_UP, bar.width.toFloat())
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
}

/** The cancel screen ([cancel]) confirmed with [password]: the SOS cancelled on the stand-in. */
internal fun cancelWithPassword(cancel: Activity, password: String, standIn: ResponderStandIn) {
    val vm = (cancel as androidx.activity.ComponentActivity).getViewModel<CancelSosViewModel> {
        parametersOf(CancelSosConfig.fromValue(cancel.intent.getStringExtra("config")), cancel.intent.getStringExtra("reasons") ?: "")
    }
    cancel.lifecycleScope.launch {
        vm.handleAction(CancelSosAction.PasswordChanged(password))
        vm.handleAction(CancelSosAction.Confirm)
    }
    waitFor("the SOS cancelled", 30) { standIn.logged("POST \\S*/Incident/CancelSOS2?\\S* -> 200") }
}

internal fun touch(action: Int, x: Float, y: Float): MotionEvent =
    SystemClock.uptimeMillis().let { MotionEvent.obtain(it, it, action, x, y, 0) }

/** The dashboard's SOS button, touched: the SOS slider shown over the main screen. */
internal fun openSosSlider(main: Activity): PanicSliderFragment {
    var sos: View? = null
    waitFor("the dashboard's SOS button", 60) { startServices(main.application); sos = buttonNamed(main.window.decorView, "SOS"); sos != null }
    sos!!.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5f, 5f))
    var slider: PanicSliderFragment? = null
    waitFor("the SOS slider", 10) {
        slider = (main as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<PanicSliderFragment>().firstOrNull()
        slider?.slider?.width ?: 0 > 0
    }
    return slider!!
}

/**
 * The dashboard's SOS button, pressed by a finger at its middle on [main]'s window, the finger kept down: the SOS slider
 * shown over the main screen, its thumb on the button the finger pressed, drawn there in the SOS colour (native graphics)
 * from a picture with pixels. Returns the slider and where the finger is on the window.
 */
internal fun pressSos(main: Activity): Pair<PanicSliderFragment, PointF> {
    var sos: View? = null
    waitFor("the dashboard's SOS button", 60) { startServices(main.application); sos = buttonNamed(main.window.decorView, "SOS"); sos != null }
    val at = IntArray(2).also { sos!!.getLocationInWindow(it) }
    val button = Rect(at[0], at[1], at[0] + sos!!.width, at[1] + sos!!.height)
    val finger = PointF(button.exactCenterX(), button.exactCenterY())
    main.window.decorView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, finger.x, finger.y))
    var slider: PanicSliderFragment? = null
    waitFor("the SOS slider", 10) {
        slider = (main as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<PanicSliderFragment>().firstOrNull()
        slider?.slider?.width ?: 0 > 0
    }
    val bar = slider!!.slider!!
    val thumb = thumbOnWindow(bar)
    assertTrue("the thumb $thumb on the SOS button $button", bar.isShown && button.contains(thumb))
    val picture = Bitmap.createBitmap(bar.thumb.intrinsicWidth, bar.thumb.intrinsicHeight, Bitmap.Config.ARGB_8888)
    bar.thumb.let { val b = Rect(it.bounds); it.setBounds(0, 0, picture.width, picture.height); it.draw(Canvas(picture)); it.bounds = b }
    val pixels = IntArray(picture.width * picture.height).also { picture.getPixels(it, 0, picture.width, 0, 0, picture.width, picture.height) }
    assertTrue("the thumb's picture drawn", pixels.count { Color.alpha(it) > 0 } > pixels.size / 2)
    val shown = Bitmap.createBitmap(bar.width, bar.height, Bitmap.Config.ARGB_8888).also { bar.draw(Canvas(it)) }
    bar.getLocationInWindow(at)
    assertEquals(main.getColor(R.color.dashButtonsSosBg), shown.getPixel(thumb.centerX() - at[0], thumb.centerY() - at[1]))
    return slider!! to finger
}

/** Where [bar] draws its thumb (at its padding less its offset, and along by its progress) on its window. */
private fun thumbOnWindow(bar: SeekBar): Rect {
    val at = IntArray(2).also { bar.getLocationInWindow(it) }
    return Rect(bar.thumb.bounds).apply { offset(at[0] + bar.paddingLeft - bar.thumbOffset, at[1] + bar.paddingTop) }
}

/**
 * The finger, down at [finger] on [main]'s window where it pressed SOS, drawn along [bar] to its end and lifted; from its
 * first move on, the thumb is under it.
 */
internal fun slideSos(main: Activity, bar: SeekBar, finger: PointF) {
    val end = IntArray(2).also { bar.getLocationInWindow(it) }[0] + bar.width.toFloat()
    val move = { action: Int, x: Float -> main.window.decorView.dispatchTouchEvent(touch(action, x, finger.y)) }
    for (f in listOf(0.3f, 0.6f, 0.9f, 1f)) {
        val x = finger.x + (end - finger.x) * f
        move(MotionEvent.ACTION_MOVE, x)
        assertTrue("the thumb under the finger at $x", thumbOnWindow(bar).contains(x.toInt().coerceAtMost(end.toInt() - 1), finger.y.toInt()))
    }
    move(MotionEvent.ACTION_UP, end)
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
}
