package start

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.PowerManager
import android.view.View
import android.widget.CheckBox
import androidx.test.core.app.ApplicationProvider
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.permissions.ui.PermissionsActivity
import com.calvelia.nfresponder.apis.ui.screens.EulaActivity
import com.calvelia.nfresponder.apis.ui.screens.MainActivity
import com.calvelia.nfresponder.apis.ui.screens.UserDataDisclosureActivity
import com.pelberen.sdk.models.OrganizationUrls
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * From the app's start, the user signs in with a password against the responder stand-in (stubs/responder-server,
 * over HTTPS with its self-signed certificate trusted as a device would be told to), through the sign-in screen's
 * own view model; the stand-in holds the signed-in session and has answered the configuration fetch. Then the user
 * goes through the screens the app opens (EULA, data disclosure, permissions, bootstrap) to the main screen, and the
 * app's first calls there, the user upsert and the location upload, reach the stand-in and are stored.
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Test
    fun signInReachesTheResponderServer() {
        HostKeyStore.install()
        val data = Files.createTempDirectory("responder-data").toFile()
        val log = File(data, "server.log")
        val httpsPort = freePort()
        val server = ProcessBuilder(File("stubs/responder-server/run.sh").absolutePath, "--port", freePort().toString(),
            "--https-port", httpsPort.toString(), "--data", data.path).redirectErrorStream(true).redirectOutput(log).start()
        try {
            waitFor("server", 90) { log.exists() && log.readText().contains("https://") }
            trust(File(data, "tls-cert.pem"))

            // The device: the app's permissions granted and location on.
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
            shadowOf(app.getSystemService(LocationManager::class.java)).apply {
                setLocationEnabled(true)
                setProviderEnabled(LocationManager.GPS_PROVIDER, true)
                setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            }
            shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
            ShadowAlarmManager.setCanScheduleExactAlarms(true)
            // The push-to-talk SDK's API gateway, stored as the SDK's settings store it: the stand-in's PTT backend.
            OrganizationUrls.initialize(app)
            OrganizationUrls.setEnvironment("https://127.0.0.1:$httpsPort/ptt/")

            // The app's start to the sign-in screen, and the responder's sign-in there.
            val activity = signInAsResponder(httpsPort)
            waitFor("configuration fetch", 30) { Regex("GET \\S*/User/Configurations2/json/1001/1001\\S* -> 200").containsMatchIn(log.readText()) }
            assertTrue(Regex("\"LoggedIn\": true").containsMatchIn(File(data, "state.json").readText()))

            // The screens the app opens after sign-in, answered as the user would, up to the main screen.
            var screen: Activity = activity
            while (screen !is MainActivity) {
                screen = follow(screen)
                when (screen) {
                    is EulaActivity -> screen.findViewById<View>(R.id.eulaAccept).performClick()
                    is UserDataDisclosureActivity -> {
                        disclosureChecks.forEach { screen.findViewById<CheckBox>(it).isChecked = true }
                        screen.findViewById<View>(R.id.dataSensitivityDisclosureAcceptButton).performClick()
                    }
                    is PermissionsActivity -> screen.findViewById<View>(R.id.requestAllPermissionsTextView).performClick()
                }
            }

            // The user's first position, on the providers the app listens to; the app upserts the user and sends it.
            val locations = shadowOf(app.getSystemService(LocationManager::class.java))
            val stored = File(data, "locations.jsonl")
            waitFor("user upsert and location upload", 90) {
                startServices(app)
                locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 32.0853; longitude = 34.7818; accuracy = 8f; time = System.currentTimeMillis() })
                Regex("POST \\S*/User/UpsertUser/json/1001/1001\\S* -> 200").containsMatchIn(log.readText()) &&
                    stored.exists() && stored.readLines().any { it.contains("\"MobileUserId\":5001") && it.contains("\"Latitude\":32.0853") }
            }
            assertTrue(Regex("\"LastUpsertTime\"").containsMatchIn(File(data, "state.json").readText()))
        } finally {
            println("The stand-in's log:\n" + log.readText() + File(data, "locations.jsonl").takeIf { it.exists() }?.readText())
            server.destroy()
            server.waitFor(10, TimeUnit.SECONDS)
            listOf("trustStore", "trustStorePassword", "trustStoreType").forEach { System.clearProperty("javax.net.ssl.$it") }
            data.deleteRecursively()
        }
    }

    /** The screen that [from] opens next (a screen of another app, without a component, is not followed). */
    private fun follow(from: Activity): Activity {
        var next: Intent? = null
        waitFor("the screen after ${from.javaClass.simpleName}", 60) {
            next = shadowOf(from.application).nextStartedActivity?.takeIf { it.component != null }
            next != null
        }
        println("Launching ${next!!.component!!.className}")
        return Robolectric.buildActivity(Class.forName(next!!.component!!.className).asSubclass(Activity::class.java), next).setup().get()
    }

    /** Runs the services the app has started, as the system would: created once, then each start command delivered. */
    private fun startServices(app: android.app.Application) {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component?.className ?: continue
            val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create().get() }
            service.onStartCommand(intent, 0, services.size)
        }
    }

    private val services = HashMap<String, Service>()

    private val disclosureChecks = listOf(R.id.dataSensitivityDisclosureMessageLocationCheckbox, R.id.dataSensitivityDisclosureMessageMediaCheckbox,
        R.id.dataSensitivityDisclosureMessageCameraCheckbox, R.id.dataSensitivityDisclosureMessageAudioCheckbox, R.id.dataSensitivityDisclosureMessageInventoryCheckbox)
}
