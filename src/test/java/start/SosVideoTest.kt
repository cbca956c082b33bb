package start

import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import app.secure.storage.PreferenceStore
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoController
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoState
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoStateMachine
import com.calvelia.nfresponder.apis.model.panic.PanicModel
import com.calvelia.nfresponder.apis.model.panic.PanicState
import com.calvelia.nfresponder.apis.ui.screens.PanicActivity
import com.calvelia.nfresponder.apis.ui.screens.PanicStateFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * From the app's start, the seed user `harbour` (organisation 1002: video on, 78, started with the SOS, 77) presses the
 * dashboard's SOS by finger, finds the slider's thumb drawn under the finger and slides it: the video starts by itself on the session the responder stand-in hands out, reaches RECORDING_VIDEO
 * with an archive started on the archive stand-in and linked to the SOS incident, and the panic screen shows the video
 * frame with Stop video and the camera switch; Stop video stops the archive, the video is IDLE and the placeholder,
 * with its picture and word, is back. In the incident's chat a finger types and sends three lines in a row while the
 * video records and three more once it is stopped, each stored by the chat stand-in.
 * Drawn as the device draws them: the video takes a bounded part of the screen, the cancel slider and the chat keep
 * theirs, and, the video started again from the placeholder, a finger slides the slider to cancel the SOS while it records.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SosVideoTest {
    @Test
    fun sosVideoStartsWithTheSos() = sosVideo("harbour", "Harbour#2026", 1002, 5201, autoStart = true)
}

/**
 * The same for the seed user `valley` (organisation 1003: video on, not started with the SOS), whose finger taps the
 * placeholder and then Stop video: no stop or switch control is left with the placeholder.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SosVideoOnRequestTest {
    @Test
    fun sosVideoFromThePlaceholder() = sosVideo("valley", "Valley#2026", 1003, 5301, autoStart = false)
}

private fun sosVideo(user: String, password: String, org: Int, userId: Int, autoStart: Boolean) {
    withChatServer { standIn, _ ->
        val app = prepareDevice(standIn.httpsPort)
        val (activity, signIn) = openSignIn()
        signIn.submitPassword(standIn.httpsPort, user, password)
        waitFor("signed in", 30) { signIn.state.value.uiState.hasLoggedIn }
        val main = walkToMain(activity)
        // The video platform's address (its archives), pointed at the stand-in as the signed-in device stores it.
        PreferenceStore.putString(app, "opentok_api_url", "https://127.0.0.1:${standIn.httpsPort}")
        val fix = {
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER)
                .apply { latitude = 52.2053; longitude = 0.1218; accuracy = 5f; time = System.currentTimeMillis() })
        }
        fix()

        // The dashboard's SOS, pressed and slid by a finger: the SOS incident and the panic screen.
        val (slider, finger) = pressSos(main)
        slideSos(main, slider.slider!!, finger)
        val panic = follow(main) as PanicActivity
        waitFor("the SOS raised", 60) { fix(); PanicModel.current?.state == PanicState.PANIC }
        assertTrue(standIn.logged("POST \\S*/Incident/Upsert/json/$org/$org\\S* -> 200"))
        // The panic screen as it is shown now (the app shows it again when the SOS reaches PANIC).
        val screen = { (panic.supportFragmentManager.findFragmentById(R.id.panicMasterLayout) as? PanicStateFragment)?.view }

        // The video: started with the SOS, or from the placeholder; recording, with the video frame and its controls.
        val placeholderShown = {
            var placeholder: TextView? = null
            waitFor("the video placeholder", 30) { placeholder = screen()?.findViewById(R.id.panicNoVideoContainer); placeholder?.isShown == true && placeholder!!.height > 0 }
            assertEquals(panic.getString(R.string.panicVideoPlaceholderText), placeholder!!.text.toString())
            assertNotNull(placeholder!!.compoundDrawables[1])
            placeholder!!
        }
        if (!autoStart) {
            val placeholder = placeholderShown()
            assertEquals(VideoState.IDLE, VideoStateMachine.getMachine().getState())
            tap(panic, placeholder)
        }
        recording(panic, screen, standIn)
        assertTrue(standIn.logged("GET \\S*/OpenTok/InitSession/json/$org/$org\\?userId=$userId -> 200"))
        if (autoStart) {
            waitFor("the incident chat joined", 30) { File(standIn.data, "chat-server.log").readText().contains(Regex("room:join incident:\\d+ user $userId")) }
            chatByFinger(panic, screen, standIn, "At the pier", "Two of us", "Bring a boat")
        }

        // Stop video: the archive stopped, the video IDLE and the placeholder back, with no stop or switch control left.
        tap(panic, screen()!!.findViewById(R.id.panicStopCameraButton))
        waitFor("the video stopped", 60) { VideoStateMachine.getMachine().getState() == VideoState.IDLE }
        waitFor("the archive stopped", 30) { archives(standIn).let { it.getJSONObject(it.length() - 1) }.getString("status") == "stopped" }
        val placeholder = placeholderShown()
        assertFalse(listOf(R.id.panicStopCameraButton, R.id.panicSwitchCameraButton).any { screen()!!.findViewById<View>(it).isShown })
        if (!autoStart) return@withChatServer

        // Without the video, three more lines; then the video again from the placeholder, and the cancel slider slid by a
        // finger while it records, and the password: the SOS cancelled.
        chatByFinger(panic, screen, standIn, "Video off now", "Still at the pier", "Water is rising")
        tap(panic, placeholder)
        recording(panic, screen, standIn)
        slide(screen()!!.findViewById(R.id.panicCancelSlider), panic.window.decorView)
        cancelWithPassword(follow(panic), password, standIn)
    }
}

/**
 * [lines] typed and sent one after another by a finger in the chat of [panic]'s screen (as [screen] finds it): before each
 * the box and Send lie whole on the window; the finger taps the box, the keyboard types the line, the finger taps Send;
 * the line is stored by the chat stand-in and the box emptied.
 */
private fun chatByFinger(panic: PanicActivity, screen: () -> View?, standIn: ResponderStandIn, vararg lines: String) {
    val window = panic.window.decorView
    for (line in lines) {
        val chat = screen()!!.findViewById<View>(R.id.panicMessengerContainer)
        val box = chat.findViewById<EditText>(R.id.panicStateEditText)
        val send = chat.findViewById<View>(R.id.panicStateSendButton)
        waitFor("Send enabled", 30) { send.isEnabled }
        for (v in listOf(box, send)) {
            val seen = Rect()
            val visible = v.getGlobalVisibleRect(seen)
            assertTrue("${v.resources.getResourceEntryName(v.id)} whole on the window before \"$line\": ${v.isShown} $visible $seen of ${v.width}x${v.height}",
                v.isShown && v.height > 0 && visible && seen.height() == v.height && seen.width() == v.width && seen.bottom <= window.height)
        }
        tap(panic, box)
        assertTrue(box.hasFocus())
        box.onCreateInputConnection(EditorInfo())!!.commitText(line, 1)
        tap(panic, send)
        waitFor("\"$line\" stored", 30) {
            File(standIn.data, "chat-messages.jsonl").takeIf { it.exists() }?.readLines().orEmpty()
                .any { JSONObject(it).optJSONObject("payload")?.optString("text") == line }
        }
        waitFor("the box emptied", 30) { box.text.isEmpty() }
    }
}

/**
 * The video recording on [panic]'s screen (as [screen] finds it), on the archive started last, linked to the SOS incident; the video
 * frame with Stop video and the camera switch, each shown with a size and saying what it does, no "Starting video", and the
 * cancel slider and the chat still on the screen.
 */
private fun recording(panic: PanicActivity, screen: () -> View?, standIn: ResponderStandIn) {
    waitFor("the video recording", 90) { VideoStateMachine.getMachine().getState() == VideoState.RECORDING_VIDEO }
    val archive = archives(standIn).let { it.getJSONObject(it.length() - 1) }
    assertEquals("started", archive.getString("status"))
    val incidents = JSONObject(standIn.state()).getJSONArray("Incidents")
    val sos = (0 until incidents.length()).map { incidents.getJSONObject(it) }.single { it.getBoolean("IsSos") }
    assertEquals(archive.getString("id"), sos.getJSONArray("VideoArchives").let { it.getJSONObject(it.length() - 1) }.getString("ArchiveId"))

    val video = VideoController.getVideoView(panic)!!
    waitFor("the video frame and its controls", 30) {
        val shown = screen() ?: return@waitFor false
        val controls = listOf(R.id.panicStopCameraButton, R.id.panicSwitchCameraButton).map { shown.findViewById<View>(it) }
        video.parent == shown.findViewById(R.id.panicVideoContainer) && (controls + video).all { it.isShown && it.width > 0 && it.height > 0 }
            && !shown.findViewById<View>(R.id.panicVideoProgressText).isShown
    }
    val captions = listOf(R.id.panicStopCameraButton, R.id.panicSwitchCameraButton).map { screen()!!.findViewById<TextView>(it).text.toString() }
    assertEquals(listOf(R.string.stopVideo, R.string.cameraSwitchCamera).map { panic.getString(it) }, captions)
    for (id in listOf(R.id.panicCancelSlider, R.id.panicMessengerContainer)) {
        val view = screen()!!.findViewById<View>(id)
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        assertTrue(view.resources.getResourceEntryName(id), view.isShown && view.height > 0 && at[1] + view.height <= panic.window.decorView.height)
    }
}

private fun archives(standIn: ResponderStandIn) = JSONObject(standIn.state()).getJSONObject("OpenTok").getJSONArray("Archives")
