package start

import android.app.Activity
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.CheckBox
import android.widget.ScrollView
import android.widget.TextView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.screens.EulaActivity
import com.calvelia.nfresponder.apis.ui.screens.UserDataDisclosureActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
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

            // The screens the app opens after sign-in, answered as the user would, up to the main screen. On the data
            // disclosure, on a small phone (320x320 dp), each box sits in one row with its text, Accept is off until the
            // last box is ticked, and Accept, below the screen's end, is reached by scrolling.
            RuntimeEnvironment.setQualifiers("+h320dp")
            var screen: Activity = activity
            while (screen !is UserDataDisclosureActivity) screen = follow(screen).also { (it as? EulaActivity)?.findViewById<View>(R.id.eulaAccept)?.performClick() }
            val rows = mapOf(R.id.dataSensitivityDisclosureMessageLocationCheckbox to R.id.dataSensitivityDisclosureMessageLocationTextView,
                R.id.dataSensitivityDisclosureMessageMediaCheckbox to R.id.dataSensitivityDisclosureMessageMediaTextView,
                R.id.dataSensitivityDisclosureMessageCameraCheckbox to R.id.dataSensitivityDisclosureMessageCameraTextView,
                R.id.dataSensitivityDisclosureMessageAudioCheckbox to R.id.dataSensitivityDisclosureMessageAudioTextView,
                R.id.dataSensitivityDisclosureMessageInventoryCheckbox to R.id.dataSensitivityDisclosureMessageInventoryTextView)
            val accept = screen.findViewById<View>(R.id.dataSensitivityDisclosureAcceptButton)
            rows.forEach { (boxId, textId) ->
                val box = screen.findViewById<CheckBox>(boxId)
                val text = screen.findViewById<TextView>(textId)
                listOf(box, text).forEach { assertTrue(it.isShown && it.width > 0 && it.height > 0) }
                assertTrue(box.parent === text.parent && box.right <= text.left && box.top < text.bottom && text.top < box.bottom && text.text.isNotBlank())
                assertFalse(accept.isEnabled)
                box.isChecked = true
            }
            assertTrue(accept.isEnabled)
            val window = screen.window.decorView.height
            val onScreen = { Rect().let { accept.getGlobalVisibleRect(it) && it.height() == accept.height && it.bottom <= window } }
            val scroller = generateSequence(accept.parent) { it.parent }.filterIsInstance<ScrollView>().first()
            scroller.scrollTo(0, 0)
            assertFalse(onScreen())
            scroller.scrollTo(0, scroller.getChildAt(0).height)
            ShadowLooper.idleMainLooper()
            assertTrue(accept.height > 0 && onScreen())
            accept.performClick()
            RuntimeEnvironment.setQualifiers("+h470dp")
            walkToMain(screen)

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
