package start

import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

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
        ResponderStandIn().use { standIn ->
            // The app's start to the sign-in screen, and the responder's sign-in there.
            val app = prepareDevice(standIn.httpsPort)
            val activity = signInAsResponder(standIn.httpsPort)
            waitFor("configuration fetch", 30) { standIn.logged("GET \\S*/User/Configurations2/json/1001/1001\\S* -> 200") }
            assertTrue(Regex("\"LoggedIn\": true").containsMatchIn(standIn.state()))

            // The screens the app opens after sign-in, answered as the user would, up to the main screen.
            walkToMain(activity)

            // The user's first position, on the providers the app listens to; the app upserts the user and sends it.
            val locations = shadowOf(app.getSystemService(LocationManager::class.java))
            val stored = File(standIn.data, "locations.jsonl")
            waitFor("user upsert and location upload", 90) {
                startServices(app)
                locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 32.0853; longitude = 34.7818; accuracy = 8f; time = System.currentTimeMillis() })
                standIn.logged("POST \\S*/User/UpsertUser/json/1001/1001\\S* -> 200") &&
                    stored.exists() && stored.readLines().any { it.contains("\"MobileUserId\":5001") && it.contains("\"Latitude\":32.0853") }
            }
            assertTrue(Regex("\"LastUpsertTime\"").containsMatchIn(standIn.state()))
        }
    }
}
