package start

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * From the app's start, signed in as the seed user `responder`, on the main screen: the status screen opens from the
 * top bar, the user goes offline and back on call and picks a mobility, each stored by the responder stand-in and
 * shown back; the side menu's settings open, and from them the profile, which shows the user's details and sends a
 * changed title.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private fun ResponderStandIn.responder(): JsonObject =
        JsonParser.parseString(state()).asJsonObject.getAsJsonArray("Users").map { it.asJsonObject }.first { it.get("UserId").asLong == 5001L }

    @Test
    fun mainScreenJobs() {
        ResponderStandIn().use { standIn ->
            val main = signInToMain(standIn)
            val model = MusScreensModel.getInstance(main)

            // Status, from the top bar: offline, then on call again, each stored and shown back.
            shadowOf(main).clickMenuItem(R.id.action_status)
            var tabs: TabLayout? = null
            waitFor("status tabs", 30) { tabs = main.findViewById(R.id.stateSettingsSwitch); (tabs?.tabCount ?: 0) == 2 }
            tabs!!.getTabAt(1)!!.select()
            waitFor("offline stored", 30) { standIn.responder().get("AvailabilityId").asInt == 2 && tabs!!.selectedTabPosition == 1 }
            assertEquals(MusScreensModel.DutyType.OFFLINE, model.currentDutyState)
            tabs!!.getTabAt(0)!!.select()
            waitFor("on call stored", 30) { standIn.responder().get("AvailabilityId").asInt == 1 && tabs!!.selectedTabPosition == 0 }
            assertEquals(MusScreensModel.DutyType.ON_CALL, model.currentDutyState)

            // Mobility, on the on-call tab: the third mobility is stored and the app takes the user the stand-in answers.
            var mobility: Spinner? = null
            waitFor("mobility choices", 30) { mobility = main.findViewById(R.id.onCallMobilitySpinner); (mobility?.adapter?.count ?: 0) == 3 }
            mobility!!.setSelection(2)
            waitFor("mobility stored", 30) {
                standIn.responder().get("MobilityId")?.asInt == 3 && ConfigurationStore.getInstance().userDetails.mobilityId == 3L
            }
            shadowOf(main).clickMenuItem(R.id.action_status)

            // The side menu: its list holds the entries, and its settings button (not a row's) opens the settings.
            val menu = main.findViewById<NavigationView>(R.id.nav_view)
            val entries = menu.findViewById<ListView>(R.id.nav_view_list)
            assertTrue(entries.adapter.count > 1)
            menu.findViewById<View>(R.id.sideMenuBottonPartSettings).performClick()
            var settings: ListView? = null
            waitFor("settings", 30) { settings = main.findViewById(R.id.settingsListView); settings != null }

            // The profile, from the settings: the user's details, then a title switched off and sent.
            settings!!.adapter.getView(0, null, settings!!).findViewById<TextView>(R.id.settingTextView).performClick()
            var profile: LinearLayout? = null
            waitFor("profile", 30) { profile = main.findViewById(R.id.profile_list_parent); (profile?.childCount ?: 0) > 3 }
            val texts = (0 until profile!!.childCount).mapNotNull { profile!!.getChildAt(it).findViewById<TextView>(R.id.profileLineTextView)?.text?.toString() }
            assertTrue(texts.toString(), texts.any { it.contains("Robin") } && texts.any { it.contains("responder") })
            val title = (0 until profile!!.childCount).map { profile!!.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.profileListCellText)?.text == "First Aider" }
            title.findViewById<CheckBox>(R.id.profileListCellCheckbox).performClick()
            main.findViewById<View>(R.id.profileAckButton).performClick()
            waitFor("profile stored", 30) {
                standIn.responder().getAsJsonArray("TitleList")?.get(0)?.asJsonObject?.get("IsInActive")?.asBoolean == true
            }
        }
    }
}
