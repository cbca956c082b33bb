package start

import android.app.AlarmManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.calvelia.nfresponder.apis.AppHeartbeatTimerReceiver
import com.calvelia.nfresponder.apis.features.version.repo.VersionRepo
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.lifecycle.ShellService
import com.calvelia.nfresponder.apis.lifecycle.sequences.SequenceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * From the app's start, the device boots with nobody signed in, then the seed user `responder` signs in; the services
 * the app starts run as the system would: SETUP runs to its end, through the repositories (the supported versions and
 * the location settings fetched from the responder stand-in), and positions are sent; the keep-alive alarm (the
 * organisation's keep-alive minutes) and the heartbeat alarm it schedules, fired, each store a keep-alive; and a boot
 * broadcast to a shell that starts afresh, as in a new process, runs BOOT and SETUP to the end again.
 */
@RunWith(RobolectricTestRunner::class)
class SetupFromStartTest {

    @Test
    fun setupHeartbeatAndBoot() {
        ResponderStandIn().use { standIn ->
            // The boot, before anyone signs in; the shell it starts runs as the system starts it.
            val app = prepareDevice(standIn.httpsPort)
            val shell = LifeCycleShell.getShell()
            var booted = false
            LifeCycleShell.addCompletionListener(SequenceType.BOOT) { booted = true }
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            waitFor("the boot", 30) { startServices(app); booted }
            startServices(app)

            walkToMain(signInAsResponder(standIn.httpsPort))
            val locations = shadowOf(app.getSystemService(LocationManager::class.java))
            val sent = File(standIn.data, "locations.jsonl")
            waitFor("setup and a position sent", 120) {
                startServices(app)
                locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 32.0853; longitude = 34.7818; accuracy = 8f; time = System.currentTimeMillis() })
                !shell.isNotCompleted(SequenceType.SETUP) && sent.exists() && sent.readText().contains("\"MobileUserId\":5001")
            }
            assertTrue(standIn.logged("GET \\S*/Locations/GetOrgLocationSettings/json/1001/1001\\?profileId=3&userPolicyId=policy-field -> 200"))

            // The version repository took the organisation's supported versions (its fallback has no lower version).
            val versions = GlobalContext.get().get<VersionRepo>()
            waitFor("supported versions", 30) { versions.readyState.value == true }
            assertTrue(standIn.logged("GET \\S*/MobileApp/SupportedVersions/json/1001/1001 -> 200"))
            assertTrue(versions.parseVersion("6.0.0.0") == versions.lowestVersion && versions.parseVersion("6.5.0.23") == versions.latestVersion)

            // The keep-alive alarm and the heartbeat alarm, every 8 hours; each, fired, sends a keep-alive, which the stand-in stores.
            waitFor("the first keep-alive", 30) { !shell.isNotCompleted(SequenceType.ALARM_CLOCK_KEEP_ALIVE) }
            val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            val heartbeat = alarms.single { shadowOf(it.operation).savedIntent.component?.className == AppHeartbeatTimerReceiver::class.java.name }
            assertEquals(28_800_000L, heartbeat.interval)
            val keepAlives = { Regex("POST \\S*/MobileApp/KeepAlive2/json/1001/1001 -> 200").findAll(standIn.log.readText()).count() }
            for (alarm in listOf(alarms.single { shadowOf(it.operation).savedIntent.action == ShellService.alarmKeepAliveAction }, heartbeat)) {
                val before = keepAlives()
                alarm.operation!!.send()
                waitFor("the keep-alive of ${shadowOf(alarm.operation).savedIntent}", 30) { startServices(app); keepAlives() > before }
            }

            // A boot: the shell starts with no sequence run, as in a new process, and the system sends BOOT_COMPLETED.
            shell.resetState()
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            waitFor("boot and setup", 120) {
                startServices(app)
                !shell.isNotCompleted(SequenceType.BOOT) && !shell.isNotCompleted(SequenceType.SETUP)
            }
        }
    }
}
