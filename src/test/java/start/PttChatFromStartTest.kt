package start

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import app.chat.ChatMessageSnapshot
import app.calls.ServiceRegistry
import app.core.SdkManagerImpl
import app.device.AndroidConnectivityMonitor
import app.helpers.EventBusRegistry
import app.sip.events.CallStateEvent
import app.sip.events.PttEvent
import app.sip.events.RegisterEvent
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.screens.MainActivity
import com.pelberen.sdk.models.EventBusType
import com.pelberen.sdk.models.OrganizationUrls
import com.pelberen.sdk.models.chat.ChatMessage
import com.pelberen.sdk.models.sip.MediaType
import com.pelberen.sdk.models.sip.RegisterState
import org.greenrobot.eventbus.Subscribe
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * From the app's start, the responder signs in (stubs/responder-server over HTTPS); the app goes on through its
 * screens after sign-in to the bootstrap, which registers the user for push-to-talk and starts the app's SDK; the SDK
 * logs in to the XMPP server (prosody, stubs/xmpp-server) and its chat sends a message to the dispatcher (5002, here
 * a plain XMPP client) and stores the dispatcher's reply. The SDK's SIP account, registered by that same start on the
 * pjsua2 stand-in (stubs/android/org/pjsip/pjsua2, which plays the far end), then carries a PTT session to 5002 as the
 * channel screen opens it: the call and PTT states move on as the stack reports them, and release ends the talk.
 */
@RunWith(RobolectricTestRunner::class)
class PttChatFromStartTest {

    private val stored = LinkedBlockingQueue<ChatMessage>()

    @Subscribe
    fun onEvent(snapshot: ChatMessageSnapshot) {
        stored.addAll(snapshot.messages)
    }

    private val sipStates = LinkedBlockingQueue<String>()

    @Subscribe(sticky = true)
    fun onEvent(e: RegisterEvent) = sipStates.add("register ${e.state}")

    @Subscribe
    fun onEvent(e: CallStateEvent) = sipStates.add("call ${e.state}")

    @Subscribe
    fun onEvent(e: PttEvent) = sipStates.add("ptt ${e.state}")

    @Test
    fun signedInUsersSdkChatsThroughXmppServer() {
        val data = Files.setPosixFilePermissions(Files.createTempDirectory("ptt-chat"), PosixFilePermissions.fromString("rwxrwxrwx")).toFile()
        val log = File(data, "server.log")
        val httpsPort = freePort()
        // the SDK's XMPP port is its settings' default, 5222 (the registration's settings keep it)
        assertTrue("port 5222 is free", runCatching { ServerSocket(5222, 1, InetAddress.getLoopbackAddress()).close() }.isSuccess)
        val server = ProcessBuilder(File("stubs/responder-server/run.sh").absolutePath, "--port", freePort().toString(),
            "--https-port", httpsPort.toString(), "--xmpp-host", "127.0.0.1", "--data", File(data, "responder").path)
            .redirectErrorStream(true).redirectOutput(log).start()
        val xmppData = File(data, "xmpp")
        val prosody = ProcessBuilder("stubs/xmpp-server/run.sh", "--port", "5222", "--data", xmppData.path)
            .redirectErrorStream(true).redirectOutput(File(data, "xmpp.out")).start()
        var peer: XMPPTCPConnection? = null
        try {
            waitFor("servers", 90) { log.exists() && log.readText().contains("https://") && File(data, "xmpp.out").readText().contains("XMPP on") }
            val trusted = trust(File(data, "responder/tls-cert.pem"), File(xmppData, "widebridgecloud.com.crt"))
            HostKeyStore.install()

            // The device: permissions granted, location on, battery optimisation off for the app, exact alarms allowed.
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
            shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
            shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
            ShadowAlarmManager.setCanScheduleExactAlarms(true)
            // The network is up (Wi-Fi, validated), and the app's sounds play for 300 ms.
            val cm = app.getSystemService(ConnectivityManager::class.java)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
            // The SDK's API gateway, stored as the SDK's settings store it: the stand-in's PTT backend.
            OrganizationUrls.initialize(app)
            OrganizationUrls.setEnvironment("https://127.0.0.1:$httpsPort/ptt/")

            // The app's start to the sign-in screen, and the responder's sign-in there.
            val signIn = signInAsResponder(httpsPort)

            // The screens after sign-in, each accepted as the user would, to the main screen.
            var activity: Activity = signIn
            while (activity !is MainActivity) {
                val next = nextScreen(activity)
                println("Launching ${next.component!!.className}")
                activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
            }

            // The SDK that the app started logs in to the XMPP server.
            val sdk = SdkManagerImpl.getInstance(app)
            waitFor("SDK signed in to XMPP", 60) { sdk.xmppService.isConnectedAndAuthenticated }

            peer = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("widebridgecloud.com")
                .setHostAddress(InetAddress.getLoopbackAddress()).setPort(5222).setCustomX509TrustManager(trusted)
                .setUsernameAndPassword("5002", "Dispatcher#2026").build())
            peer.connect().login()
            val peerInbox = LinkedBlockingQueue<String>()
            val peerChats = ChatManager.getInstanceFor(peer)
            peerChats.addIncomingListener { from, message, _ -> peerInbox.add("$from: ${message.body}") }

            // The SDK's chat sends to 5002 and stores 5002's reply.
            EventBusRegistry.getDefaultBus().register(this)
            sdk.chatService.sendMessage("Where are you?", null, "5002", "5002", false, false, null)
            assertEquals("5001@widebridgecloud.com: Where are you?", peerInbox.poll(20, TimeUnit.SECONDS))
            peerChats.chatWith(JidCreate.entityBareFrom("5001@widebridgecloud.com")).send("At the gate")
            var reply: ChatMessage? = null
            waitFor("reply stored by the SDK's chat", 20) { stored.poll()?.takeIf { !it.isOutGoing }?.also { reply = it } != null }
            assertEquals("At the gate", reply!!.message)
            assertEquals("5002", reply!!.fromId)

            // The system tells the app's newly registered default-network callback of the network, as Android does.
            shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
            waitFor("network seen by the SDK", 10) { AndroidConnectivityMonitor.getInstance(app).connected == true }
            // PTT through the SDK as the app started it: its SIP account registered (the sticky registration state
            // comes first), then the channel screen's press to 5002 (ChannelsRepoImpl) and the release.
            EventBusRegistry.registerFor(this, EventBusType.SIP)
            waitFor("SIP account registered", 60) { sdk.sipService.registerState == RegisterState.Registered }
            assertEquals("register Registered", sipStates.poll())
            val voip = ServiceRegistry.getInstance(app)
            assertSame(sdk.voipService, voip)
            voip.selectContact("5002", false, 0)
            assertTrue("PTT session started", voip.openPtt("5002", MediaType.Audio, false))
            val seen = mutableListOf<String>()
            waitFor("PTT active", 20) { sipStates.drainTo(seen); "ptt Active" in seen || "ptt Error" in seen }
            assertEquals(listOf("call Inviting", "call Connecting", "call Connecting", "call Connected"), seen.filter { it.startsWith("call ") })
            assertEquals(listOf("ptt Pending", "ptt Active"), seen.filter { it.startsWith("ptt ") })
            assertTrue("floor released", voip.stopAllPtt())
            waitFor("PTT released", 10) { sipStates.poll() == "ptt None" }
        } finally {
            EventBusRegistry.unregisterAll(this)
            runCatching { SdkManagerImpl.getInstance(ApplicationProvider.getApplicationContext()).xmppService.disconnect(true, true) }
            peer?.disconnect()
            listOf(server, prosody).forEach { it.destroy(); it.waitFor(10, TimeUnit.SECONDS) }
            listOf("trustStore", "trustStorePassword", "trustStoreType").forEach { System.clearProperty("javax.net.ssl.$it") }
            data.deleteRecursively()
        }
    }

    /** Waits for the screen to open the next one; a screen that waits for the user is accepted as the user would. */
    private fun nextScreen(activity: Activity): Intent {
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            shadowOf(activity).nextStartedActivity?.takeIf { it.component != null }?.let { return it }
            if (i % 25 == 10) {
                listOf(R.id.eulaAccept, R.id.dataSensitivityDisclosureAcceptButton)
                    .firstNotNullOfOrNull { activity.findViewById(it) }?.performClick()
            }
            Thread.sleep(200)
        }
        throw AssertionError("${activity.javaClass.simpleName} opened no next screen")
    }
}
