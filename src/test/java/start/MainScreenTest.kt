package start

import android.content.DialogInterface
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.ExpandableListView
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import alert.sound.AlertSoundManager
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.notification.ui.NotificationFragment
import com.calvelia.nfresponder.apis.ui.screens.MainActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * From the app's start, signed in as the seed user `responder`, on the main screen: the status screen opens from the
 * top bar, the user goes offline and back on call and picks a mobility, each stored by the responder stand-in and
 * shown back; the side menu's settings open, and from them the profile, which shows the user's details and sends a
 * changed title, the ring tones, where a tone is picked and stored, and the contacts page, loaded from the stand-in;
 * the top bar's bell lists the notification of a message the dispatcher sent, and opening it marks it read.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private fun ResponderStandIn.responder(): JsonObject =
        JsonParser.parseString(state()).asJsonObject.getAsJsonArray("Users").map { it.asJsonObject }.first { it.get("UserId").asLong == 5001L }

    /** A call to the stand-in as another client makes it: [auth] as the Authorization header. */
    private fun ResponderStandIn.post(path: String, body: String, auth: String, type: String = "application/json"): String {
        val c = URL("https://127.0.0.1:$httpsPort$path").openConnection() as HttpsURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Authorization", auth)
        c.setRequestProperty("Content-Type", type)
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    /** Opens the entry of the settings screen captioned [caption], as a tap on its text. */
    private fun openSetting(main: MainActivity, caption: Int) {
        main.findViewById<NavigationView>(R.id.nav_view).findViewById<View>(R.id.sideMenuBottonPartSettings).performClick()
        var settings: ListView? = null
        waitFor("settings", 30) { settings = main.findViewById(R.id.settingsListView); settings != null }
        val adapter = settings!!.adapter
        (0 until adapter.count).map { adapter.getView(it, null, settings!!).findViewById<TextView>(R.id.settingTextView) }
            .first { it.text == main.getString(caption) }.performClick()
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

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
            waitFor("mobility choices", 30) { mobility = main.findViewById(R.id.onCallMobilitySpinner); (mobility?.adapter?.count ?: 0) == 3 && mobility?.selectedView != null }
            mobility!!.setSelection(2, false)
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
            val queries = { Regex("User/QueryUsers\\S* -> 200").findAll(standIn.log.readText()).count() }
            val asked = queries()
            settings!!.adapter.getView(0, null, settings!!).findViewById<TextView>(R.id.settingTextView).performClick()
            var profile: LinearLayout? = null
            // The profile shows the stored details at once and again once it has fetched the user's.
            waitFor("profile", 30) { profile = main.findViewById(R.id.profile_list_parent); queries() > asked && (profile?.childCount ?: 0) > 3 }
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            val texts = (0 until profile!!.childCount).mapNotNull { profile!!.getChildAt(it).findViewById<TextView>(R.id.profileLineTextView)?.text?.toString() }
            assertTrue(texts.toString(), texts.any { it.contains("Robin") } && texts.any { it.contains("responder") })
            val title = (0 until profile!!.childCount).map { profile!!.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.profileListCellText)?.text == "First Aider" }
            title.findViewById<CheckBox>(R.id.profileListCellCheckbox).performClick()
            main.findViewById<View>(R.id.profileAckButton).performClick()
            waitFor("profile stored", 30) {
                standIn.responder().getAsJsonArray("TitleList")?.get(0)?.asJsonObject?.get("IsInActive")?.asBoolean == true
            }

            // Ring tones, from the settings: the organisation's tones listed, one picked for snoozed incidents and stored.
            openSetting(main, R.string.notifications)
            var tones: ExpandableListView? = null
            waitFor("ring tones", 30) {
                tones = main.findViewById(R.id.ringtoneList)
                tones != null && AlertSoundManager.getOrCreateInstance()?.catalogue?.hasSounds() == true
            }
            tones!!.performItemClick(View(main), 1, 1)
            val picker = ShadowDialog.getLatestDialog() as AlertDialog
            picker.listView.performItemClick(View(main), 1, 1)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            val picked = AlertSoundManager.getOrCreateInstance()!!.catalogue.playableSounds[1].soundName
            waitFor("ring tone stored", 30) {
                standIn.responder().getAsJsonArray("UserSounds")?.any { it.asJsonObject.get("SoundName").asString == picked } == true
            }

            // The contacts page, from the settings: the app's web view loads it from the stand-in.
            openSetting(main, R.string.contacts)
            var page: String? = null
            waitFor("contacts page", 30) { page = main.findViewById<WebView>(R.id.fragmentWebView)?.let { shadowOf(it).lastLoadedUrl }; page != null }
            assertTrue(page, page!!.startsWith("https://127.0.0.1:${standIn.httpsPort}/sos/SOSContacts.aspx?"))
            val contacts = URL(page).openConnection() as HttpsURLConnection
            assertEquals(200, contacts.responseCode)

            // Notifications, from the top bar's bell: the dispatcher's message is listed, and opening it marks it read.
            val basic = "Basic " + Base64.encodeToString("dispatcher;Dispatcher#2026".toByteArray(), Base64.NO_WRAP)
            val token = JsonParser.parseString(standIn.post("/api/en/OAuth/AccessToken/json/1001/1001", "grant_type=password2", basic,
                "application/x-www-form-urlencoded")).asJsonObject.get("access_token").asString
            standIn.post("/api/en/Messages/Send/json/1001/1001",
                """{"UserMessage":{"Header":"Water main burst","Body":"Avoid Elm Street","MessageRecipients":[{"RecipientId":5001,"RecipientType":1}]}}""",
                "Bearer $token")
            shadowOf(main).clickMenuItem(R.id.action_bell)
            var item: SemanticsNode? = null
            waitFor("the notification listed", 30) {
                val view = main.supportFragmentManager.fragments.filterIsInstance<NotificationFragment>().firstOrNull()?.view as? ComposeView
                item = (view?.getChildAt(0) as? RootForTest)?.semanticsOwner?.rootSemanticsNode?.all()?.firstOrNull { node ->
                    node.config.contains(SemanticsActions.OnClick) &&
                        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.contains("Water main burst") }
                }
                item != null
            }
            item!!.config[SemanticsActions.OnClick].action!!.invoke()
            waitFor("notification read", 30) {
                JsonParser.parseString(standIn.state()).asJsonObject.getAsJsonArray("PushNotifications")
                    .map { it.asJsonObject }.single { it.get("MobileUserId").asLong == 5001L }.get("IsReadNotification").asBoolean
            }
        }
    }
}
