package start

import android.app.AlarmManager
import app.core.SdkManagerImpl
import app.helpers.DateFormats
import com.pelberen.sdk.models.presence.PresenceType
import com.pelberen.sdk.services.timeFrameService.TimeFrameAlarmReceiver
import com.pelberen.sdk.services.xmpp.userSettings.UserSettingsExtensionElement
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.pubsub.PayloadItem
import org.jivesoftware.smackx.pubsub.PubSubManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

/**
 * From the app's start, with the push-to-talk SDK signed in to the XMPP server (prosody, stubs/xmpp-server), the
 * user's settings change on the server as the dispatch side writes them: the user's own settings node
 * (storage:user_data) gets two push-to-talk time frames, Busy Wed 13:16-13:48 and Busy Thu 08:00-09:00, and the server
 * notifies the SDK of them. The device's clock reads Wed 13:46 then (the time frames read the wall clock of the
 * device's time zone, which the test sets), and each alarm is delivered when the clock reads its time: the presence
 * changes at each boundary and the next alarm is the nearest boundary ahead, wrapping to the week's earliest.
 *
 * A limited location window is not tested: nothing in the code starts one. LocationService.onEvent(LocationTimeLimit)
 * opens it, but no code posts a new LocationTimeLimit (LimitedLocationAlarmManager.checkExistingAlarm only posts again
 * a limit that this same handler stored), and show_location_level reaches only the app's onSettingsSync, which the
 * app leaves empty, so the SDK's location method stays Always.
 */
@RunWith(RobolectricTestRunner::class)
class TimeFramesAndLimitedLocationTest {

    /** How far the device's wall clock is ahead of the JVM's, as the device's time zone puts it. */
    private var clockShift = 0L

    private fun shiftClock(shift: Long) {
        clockShift = shift
        TimeZone.setDefault(SimpleTimeZone(shift.toInt(), "device"))
    }

    private fun wallClock(at: Long) = SimpleDateFormat("EEE HH:mm", Locale.US).format(Date(at))

    @Test
    fun timeFramesFromTheServerSetPresenceAndTheNearestAlarm() {
        val zone = TimeZone.getDefault()
        ResponderStandIn("--xmpp-host", "127.0.0.1").use { standIn ->
            val xmpp = XmppStandIn()
            var server: XMPPTCPConnection? = null
            try {
                val trusted = trust(File(standIn.data, "tls-cert.pem"), xmpp.certificate)
                val app = prepareDevice(standIn.httpsPort)
                networkUp(app)
                walkToMain(signInAsResponder(standIn.httpsPort))
                startServices(app)
                val sdk = SdkManagerImpl.getInstance(app)
                waitFor("SDK signed in to XMPP", 60) { sdk.xmppService.isConnectedAndAuthenticated }

                // The user's settings node, as the SDK keeps it after its login, written on the server's side.
                server = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("widebridgecloud.com")
                    .setHostAddress(InetAddress.getLoopbackAddress()).setPort(5222).setCustomX509TrustManager(trusted)
                    .setUsernameAndPassword("5001", "Responder#2026").setResource("server").build())
                server.connect().login()
                val pubsub = PubSubManager.getInstanceFor(server, JidCreate.bareFrom("5001@widebridgecloud.com"))
                waitFor("the SDK's settings on the server", 30) { runCatching { pubsub.getLeafNode(UserSettingsExtensionElement.NAMESPACE).getItems<PayloadItem<*>>(1).isNotEmpty() }.getOrDefault(false) }
                // the SDK's own pushes of its settings at login are older than the server's change
                Thread.sleep(1000)

                val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
                fun nextFrameAlarm() = alarms.scheduledAlarms.singleOrNull {
                    shadowOf(it.operation).savedIntent.component?.className == TimeFrameAlarmReceiver::class.java.name
                }
                fun presence() = sdk.lastPresence.presenceType

                // Wed 13:46: the frames arrive; Dnd, and the alarm at the frame's end, two minutes ahead.
                val week = 7 * 86_400_000L
                val wed1346 = ((3 * 24 + 13) * 60 + 46) * 60_000L
                // the epoch fell on a Thursday, day 4 of a week from Sunday
                shiftClock(Math.floorMod(wed1346 - Math.floorMod(System.currentTimeMillis() + 4 * 86_400_000L, week) + week / 2, week) - week / 2)
                val frames = """[{"id":1,"type":"Busy","isActive":true,"fromDay":3,"toDay":3,"fromHour":13,"toHour":13,"fromMinute":16,"toMinute":48},""" +
                    """{"id":2,"type":"Busy","isActive":true,"fromDay":4,"toDay":4,"fromHour":8,"toHour":9,"fromMinute":0,"toMinute":0}]"""
                val settings = UserSettingsExtensionElement().apply {
                    content = com.google.gson.Gson().toJson(mapOf("lastModifyDate" to DateFormats.format(Date()), "settings" to mapOf("time_frames" to frames)))
                }
                pubsub.tryToPublishAndPossibleAutoCreate(UserSettingsExtensionElement.NAMESPACE, PayloadItem(settings))
                waitFor("Dnd in the first frame", 60) { presence() == PresenceType.Dnd && nextFrameAlarm() != null }
                // Each alarm goes off when the clock reads its time; the presence follows and the next alarm is set.
                for ((expected, next) in listOf("Wed 13:48" to PresenceType.Connected, "Thu 08:00" to PresenceType.Dnd,
                    "Thu 09:00" to PresenceType.Connected)) {
                    val alarm = nextFrameAlarm()!!
                    assertEquals("the next time-frame alarm", expected, wallClock(alarm.triggerAtTime))
                    shiftClock(clockShift + alarm.triggerAtTime - System.currentTimeMillis())
                    alarms.fireAlarm(alarm)
                    waitFor("$next after $expected", 30) { presence() == next && nextFrameAlarm()?.triggerAtTime.let { it != null && it != alarm.triggerAtTime } }
                }
                // After the week's last boundary the alarm wraps into next week, to its earliest: Wed 13:16.
                val wrap = nextFrameAlarm()!!
                assertEquals("the alarm after the week's last boundary", "Wed 13:16", wallClock(wrap.triggerAtTime))
                assertTrue("Wed 13:16 of next week", wrap.triggerAtTime - System.currentTimeMillis() > 6 * 86_400_000L)
            } finally {
                TimeZone.setDefault(zone)
                runCatching { SdkManagerImpl.getInstance(androidx.test.core.app.ApplicationProvider.getApplicationContext()).xmppService.disconnect(true, true) }
                server?.disconnect()
                xmpp.close()
            }
        }
    }
}
