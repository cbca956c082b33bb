package start

import android.app.AlarmManager
import android.content.Intent
import com.calvelia.nfresponder.apis.AppHeartbeatTimerReceiver
import com.calvelia.nfresponder.apis.features.version.repo.VersionRepo
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.lifecycle.sequences.SequenceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * From the app's start, signed in as the seed user `responder`, the services the app starts run as the system would:
 * SETUP runs to its end, through the repositories (the supported versions fetched from the responder stand-in); the
 * heartbeat alarm it schedules, fired, stores a keep-alive; and a boot broadcast to a shell that starts afresh, as in
 * a new process, runs BOOT and SETUP to the end again.
 */
@RunWith(RobolectricTestRunner::class)
class SetupFromStartTest {

    @Test
    fun setupHeartbeatAndBoot() {
        ResponderStandIn().use { standIn ->
            val main = signInToMain(standIn)
            val app = main.application
            val shell = LifeCycleShell.getShell()
            waitFor("setup", 120) { startServices(app); !shell.isNotCompleted(SequenceType.SETUP) }

            // The version repository took the organisation's supported versions (its fallback has no lower version).
            val versions = GlobalContext.get().get<VersionRepo>()
            waitFor("supported versions", 30) { versions.readyState.value == true }
            assertTrue(standIn.logged("GET \\S*/MobileApp/SupportedVersions/json/1001/1001 -> 200"))
            assertTrue(versions.parseVersion("6.0.0.0") == versions.lowestVersion && versions.parseVersion("6.5.0.23") == versions.latestVersion)

            // The heartbeat alarm, every 8 hours; fired, it sends a keep-alive, which the stand-in stores.
            val heartbeat = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
                .single { shadowOf(it.operation).savedIntent.component?.className == AppHeartbeatTimerReceiver::class.java.name }
            assertEquals(28_800_000L, heartbeat.interval)
            val keepAlives = { Regex("POST \\S*/MobileApp/KeepAlive2/json/1001/1001 -> 200").findAll(standIn.log.readText()).count() }
            val sent = keepAlives()
            heartbeat.operation!!.send()
            waitFor("the heartbeat's keep-alive", 30) { startServices(app); keepAlives() > sent }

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
