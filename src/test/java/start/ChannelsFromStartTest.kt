package start

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.core.SdkManagerImpl
import app.device.AndroidConnectivityMonitor
import app.helpers.EventBusRegistry
import app.sip.events.PttEvent
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.channels.ui.ChannelsTalkButtonFragment
import com.calvelia.nfresponder.apis.features.channels.ui.channel.ChannelsListFragment
import com.pelberen.sdk.models.EventBusType
import com.pelberen.sdk.models.sip.RegisterState
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.LinkedBlockingQueue

/**
 * From the app's start, with the push-to-talk SDK signed in (prosody, stubs/xmpp-server), the responder opens the
 * dashboard's Channels button: the screen lists the user's channels from the responder stand-in, and the talk button
 * under the list starts a PTT session on the selected channel and ends it on release.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelsFromStartTest {

    private val ptt = LinkedBlockingQueue<String>()

    @Subscribe
    fun onEvent(e: PttEvent) = ptt.add("${e.state}")

    @Test
    fun channelsFromTheDashboard() {
        assertTrue("port 5222 is free", runCatching { ServerSocket(5222, 1, InetAddress.getLoopbackAddress()).close() }.isSuccess)
        ResponderStandIn("--xmpp-host", "127.0.0.1").use { standIn ->
            // prosody runs as its own user: its data folder is open to it
            val xmppRoot = Files.setPosixFilePermissions(Files.createTempDirectory("xmpp-data"), PosixFilePermissions.fromString("rwxrwxrwx")).toFile()
            val xmppData = File(xmppRoot, "xmpp")
            val prosody = ProcessBuilder("stubs/xmpp-server/run.sh", "--port", "5222", "--data", xmppData.path)
                .redirectErrorStream(true).redirectOutput(File(xmppRoot, "xmpp.out")).start()
            try {
                waitFor("prosody", 90) { File(xmppRoot, "xmpp.out").readText().contains("XMPP on") }
                trust(File(standIn.data, "tls-cert.pem"), File(xmppData, "widebridgecloud.com.crt"))
                val app = prepareDevice(standIn.httpsPort)
                networkUp(app)
                ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
                val main = walkToMain(signInAsResponder(standIn.httpsPort))

                // The SDK that the app started signs in to XMPP and registers its SIP account.
                val sdk = SdkManagerImpl.getInstance(app)
                waitFor("SDK signed in to XMPP", 60) { sdk.xmppService.isConnectedAndAuthenticated }
                networkUp(app)
                waitFor("network seen by the SDK", 10) { AndroidConnectivityMonitor.getInstance(app).connected == true }
                waitFor("SIP account registered", 60) { sdk.sipService.registerState == RegisterState.Registered }

                // The dashboard's Channels button lists the user's channels.
                waitFor("the dashboard's Channels button", 60) { viewWithText(main.window.decorView, "Channels") != null }
                clickableAncestor(viewWithText(main.window.decorView, "Channels")!!).performClick()
                waitFor("the channels list", 60) {
                    val list = fragmentOn<ChannelsListFragment>(main)?.view?.findViewById<RecyclerView>(R.id.recyclerView)
                    list != null && viewWithText(list, "All responders") != null
                }
                assertTrue(standIn.logged("GET /api2/\\S*/organization/1001/V2/PTT/groups -> 200"))

                // The talk button under the list: pressed, a PTT session on the channel; released, it ends.
                waitFor("the talk button", 30) { fragmentOn<ChannelsTalkButtonFragment>(main)?.view?.isShown == true }
                val talk = fragmentOn<ChannelsTalkButtonFragment>(main)!!.requireView().findViewById<View>(R.id.pttImageButton)
                EventBusRegistry.registerFor(this, EventBusType.SIP)
                val down = SystemClock.uptimeMillis()
                talk.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
                val seen = mutableListOf<String>()
                waitFor("PTT active", 30) { ptt.drainTo(seen); "Active" in seen }
                talk.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))
                waitFor("PTT released", 20) { ptt.drainTo(seen); seen.last() == "None" }
            } finally {
                prosody.destroy()
                xmppRoot.deleteRecursively()
            }
        }
    }
}
