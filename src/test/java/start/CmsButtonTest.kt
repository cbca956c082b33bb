package start

import android.widget.ImageView
import android.widget.TextView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.screens.HubKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

/**
 * From the app's start, signed in as the seed user `responder`, allowed the CMS (permission 1166) by an organisation
 * whose CMS image (configuration 248) cannot be loaded: the dashboard still shows the CMS button, with its caption
 * (configuration 249) and the default icon.
 */
@RunWith(RobolectricTestRunner::class)
class CmsButtonTest {

    @Test
    fun cmsButtonShowsWhenItsImageDoesNotLoad() {
        // The walk's own seed: the CMS allowed to the responder, its image at an address where nothing listens.
        val seed = Files.createTempFile("seed", ".json").toFile().apply {
            deleteOnExit()
            writeText(File("stubs/responder-server/seed.json").readText()
                .replace("\"Permissions\": [800, 801, 802, 803, 809, 811, 1103,", "\"Permissions\": [800, 801, 802, 803, 809, 811, 1103, 1166,")
                .replace("{ \"ConfigurationId\": 176, \"ConfigurationValue\": \"120\" }", "{ \"ConfigurationId\": 176, \"ConfigurationValue\": \"120\" }, " +
                    "{ \"ConfigurationId\": 248, \"ConfigurationValue\": \"http://127.0.0.1:${freePort()}/cms.png\" }, { \"ConfigurationId\": 249, \"ConfigurationValue\": \"Library\" }"))
        }
        ResponderStandIn("--seed", seed.path).use { standIn ->
            val main = signInToMain(standIn)
            var button: android.view.View? = null
            waitFor("the dashboard's CMS button", 60) {
                button = descendants(main.findViewById(R.id.dashboardToolbar)).firstOrNull { it.tag == HubKeys.CMS }
                button != null
            }
            assertEquals("Library", button!!.findViewById<TextView>(R.id.dashboardButtonText).text.toString())
            assertNotNull(button!!.findViewById<ImageView>(R.id.dashboardButtonImage).drawable)
        }
    }
}
