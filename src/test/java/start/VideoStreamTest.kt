package start

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.calvelia.nfresponder.apis.features.videostream.webrtc.WebRtcStreamingActivity
import com.calvelia.nfresponder.apis.features.videostream.webrtc.WebRtcStreamingSession
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.AssetLookupSearchFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.nio.file.Files

/**
 * From the app's start, signed in as the seed user `responder`: the asset lookup's "Video stream" item asks the responder
 * stand-in for the video connection and opens the stream screen, whose WebRTC session sends its offer to the WHIP
 * stand-in (stubs/whip-server), takes the answer and goes live; closing the screen ends the stream. The stream events
 * reach the responder stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class VideoStreamTest {

    @Test
    fun videoStreamFromTheAssetLookup() {
        val whipData = Files.createTempDirectory("whip-data").toFile()
        val whipPort = freePort()
        val whip = ProcessBuilder(File("stubs/whip-server/run.sh").absolutePath, "--port", "$whipPort", "--data", whipData.path)
            .redirectErrorStream(true).redirectOutput(File(whipData, "server.out")).start()
        try {
            waitFor("the WHIP stand-in", 90) { File(whipData, "server.out").let { it.exists() && it.readText().contains("listening") } }
            ResponderStandIn("--whip-url", "http://127.0.0.1:$whipPort").use { standIn ->
                val main = signInToMain(standIn)
                ShadowChoreographer.setPaused(true)

                // The dashboard's Assets button opens the lookup, whose list offers the video stream.
                waitFor("the dashboard's Assets button", 60) { viewWithText(main.window.decorView, "Assets") != null }
                clickableAncestor(viewWithText(main.window.decorView, "Assets")!!).performClick()
                waitFor("the asset lookup", 30) { fragmentOn<AssetLookupSearchFragment>(main)?.view != null }
                var item: SemanticsNode? = null
                waitFor("the lookup's video stream item", 30) {
                    item = composeNodes(main.window.decorView).firstOrNull { it.text().contains("Video stream") && it.config.getOrNull(SemanticsActions.OnClick) != null }
                    item != null
                }
                item!!.config[SemanticsActions.OnClick].action!!.invoke()

                // The stand-in gives the WHIP address; the stream screen opens with it.
                var intent: Intent? = null
                waitFor("the stream screen", 60) {
                    intent = generateSequence { shadowOf(main.application).nextStartedActivity }
                        .firstOrNull { it.component?.className == WebRtcStreamingActivity::class.java.name }
                    intent != null
                }
                assertTrue(standIn.logged("GET \\S*/ui/GetMTXVideoConnection/json/1001/1001\\S* -> 200"))
                val stream = Robolectric.buildActivity(WebRtcStreamingActivity::class.java, intent).setup().get()

                // The offer reaches the WHIP stand-in, which answers it; the session goes live.
                waitFor("the stream live", 60) {
                    WebRtcStreamingSession.state.value == WebRtcStreamingSession.SessionState.STREAMING &&
                        composeNodes(stream.window.decorView).any { it.text().startsWith("LIVE ") }
                }
                val publishes = File(whipData, "publishes.jsonl").readText()
                assertTrue(publishes, publishes.contains("\"Path\": \"/org1001/user5001\", \"User\": \"responder\"") && publishes.contains("video H264/90000"))
                // The offer as the app sends it: send-only, H.264 first, the bandwidth limit in the video section.
                val offer = File(whipData, "whip.log").readText().substringAfter("offer for ").substringBefore("answer:")
                assertTrue(offer, offer.contains("a=sendonly") && Regex("m=video 9 \\S+ (\\d+) [\\s\\S]*a=rtpmap:\\1 H264/90000").containsMatchIn(offer) && offer.contains("b=AS:6000"))
                waitFor("the stream's start event", 30) { standIn.state().contains("\"EventType\": \"streamCreated\"") }

                // Back closes the screen and ends the stream.
                stream.onBackPressedDispatcher.onBackPressed()
                waitFor("the stream's end event", 30) { standIn.state().contains("\"EventType\": \"streamDestroyed\"") }
                assertTrue(stream.isFinishing)
            }
        } finally {
            println("The WHIP stand-in's log:\n" + File(whipData, "whip.log").takeIf { it.exists() }?.readText())
            whip.destroy()
            whip.waitFor()
            whipData.deleteRecursively()
        }
    }

    /** The Compose semantics nodes (merged, as accessibility sees them) of the Compose roots under [view]. */
    private fun composeNodes(view: View): List<SemanticsNode> {
        val own = (view as? RootForTest)?.semanticsOwner?.getAllSemanticsNodes(true) ?: emptyList()
        return own + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeNodes(g.getChildAt(it)) } } ?: emptyList())
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } ?: ""
}
