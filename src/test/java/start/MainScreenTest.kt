package start

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import alert.sound.AlertSoundManager
import androidx.appcompat.app.AlertDialog
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.screens.MainActivity
import com.calvelia.nfresponder.apis.model.alert_model.AlertSoundType
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel
import com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments.ActiveLocationFragment
import com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments.FixedLocationAndReturnFragment
import com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments.FixedLocationFragment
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.util.concurrent.TimeUnit
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * From the app's start, signed in as the seed user `responder`, on the main screen: the out-of-quota bar is hidden
 * while the quota is not spent; the dashboard's buttons show on their colours with their captions; the curtain's
 * pages show with a size, and a finger's tap changes their choices; the location tab opens from the top bar and settles, and a static location is set
 * from it and left again; the status screen opens from the top bar, the user picks a mobility, goes offline and
 * back on call, each stored by the responder stand-in and shown back; the side menu's settings open, and from them
 * the profile, which shows the user's details and sends a changed title, the ring tones, where a tone is picked and
 * stored, the utilities, whose switch takes the permanent notification away and brings it back, and the contacts page,
 * loaded from the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
// Drawn and measured as the device does (text sizes too), as AppStart draws its screenshot: the checks are of what shows.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {

    private fun ResponderStandIn.responder(): JsonObject =
        JsonParser.parseString(state()).asJsonObject.getAsJsonArray("Users").map { it.asJsonObject }.first { it.get("UserId").asLong == 5001L }

    /** Opens the entry of the settings screen captioned [caption], as a tap on its text. */
    private fun openSetting(main: MainActivity, caption: Int) {
        main.findViewById<NavigationView>(R.id.nav_view).findViewById<View>(R.id.sideMenuBottonPartSettings).performClick()
        var settings: ListView? = null
        waitFor("settings", 30) { settings = main.findViewById(R.id.settingsListView); settings != null }
        val adapter = settings!!.adapter
        (0 until adapter.count).map { adapter.getView(it, null, settings!!).findViewById<TextView>(R.id.settingTextView) }
            .first { it.text == main.getString(caption) }.performClick()
    }

    /** How [view] shows on screen: its size, or "hidden" when it does not show. */
    private fun shown(view: View?) = if (view?.isShown == true) "${view.width}x${view.height}" else "hidden"

    /** Whether [view] shows with a size. */
    private fun sized(view: View?) = view?.isShown == true && view.width > 0 && view.height > 0

    @Test
    fun mainScreenJobs() {
        // The spinner selects as Android's does: its listener hears the pick once laid out, with the picked row's view
        // (Robolectric's default calls it at once, with no view).
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        ResponderStandIn().use { standIn ->
            val main = signInToMain(standIn)
            val model = MusScreensModel.getInstance(main)
            // The services the app starts after sign-in, run as the system would, set up the alert sounds among others.
            waitFor("services set up", 120) { startServices(main.application); AlertSoundManager.getOrCreateInstance().alertConfig != null }
            // No tone picked yet: a new incident sounds the siren, a new message the device's own tone.
            val sounds = AlertSoundManager.getOrCreateInstance().alertConfig!!
            assertEquals(listOf("Siren", "Device Default"), listOf(AlertSoundType.NEW_INCIDENT, AlertSoundType.NEW_MESSAGE).map { sounds.getSound(it)!!.name })
            // The dashboard's out-of-quota bar stays hidden: the user's incidents quota (50) is not spent.
            waitFor("the quota answered, its bar hidden", 60) {
                standIn.logged("GET \\S*/Quota/QueryUserQuota/\\S* -> 200") && main.findViewById<View>(R.id.dashboardOutOfQuota).visibility == View.GONE
            }
            // The dashboard's buttons, as the user's home screen gives them (the seed's button types): each face sized,
            // on its type's colour, with its type's picture above the caption, in a colour that reads there.
            val types = JsonParser.parseString(File("stubs/responder-server/seed.json").readText()).asJsonObject.getAsJsonArray("Organizations")[0]
                .asJsonObject.getAsJsonArray("MobileHomeScreenButtonTypes").associate { it.asJsonObject.get("Text").asString to Color.parseColor(it.asJsonObject.get("BackgroundColor").asString) }
            var faces = emptyList<View>()
            waitFor("the dashboard's buttons", 30) { faces = descendants(main.findViewById(R.id.dashboardToolbar)).filter { it.id == R.id.dashboardButtonLayout }.toList(); faces.size > 2 }
            val picture = { face: View -> face.findViewById<ImageView>(R.id.dashboardButtonImage) }
            waitFor("the buttons' pictures", 30) { faces.all { picture(it).drawable != null } }
            val seen = faces.map { face ->
                val caption = face.findViewById<TextView>(R.id.dashboardButtonText)
                val image = picture(face)
                val colour = (face.background as? ColorDrawable)?.color
                val reads = colour != null && caption != null && Math.abs(Color.luminance(caption.currentTextColor) - Color.luminance(colour)) > 0.4f
                "${caption?.text}: face ${shown(face)} colour ${colour?.let(Integer::toHexString)}, picture ${shown(image)}, caption ${shown(caption)}, reads $reads" to
                    (sized(face) && sized(image) && image.bottom <= caption.top && sized(caption) && colour == types[caption.text.toString()] && reads)
            }
            assertTrue(seen.toString(), seen.all { it.second } && listOf("SOS", "Report", "Messages").all { c -> seen.any { it.first.startsWith("$c:") } })

            // Location, from the top bar, where the user is: the tab settles (its reports of the position stop), and the
            // user, allowed a static location, sets one with "Set location", stored as the static level, then goes back
            // to the active location.
            shadowOf(main.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER)
                .apply { latitude = 32.0853; longitude = 34.7818; accuracy = 8f; time = System.currentTimeMillis() })
            // The main looper is stepped task by task here, since a looper that never goes idle would keep waitFor's idling
            // from returning: the position's events (GPS_STATE_CHANGE) come a few times, not one after each refresh.
            var events = 0
            val counter = object : MusScreensModel.StateChangeListener {
                override fun onStateChange(event: MusScreensModel.Event, resultSuccessful: Boolean) { events++ }
            }
            model.register(MusScreensModel.Event.GPS_STATE_CHANGE, counter)
            shadowOf(main).clickMenuItem(R.id.action_location)
            val looper = shadowOf(Looper.getMainLooper())
            val end = System.currentTimeMillis() + 15_000
            while (System.currentTimeMillis() < end) if (looper.isIdle) Thread.sleep(20) else looper.runOneTask()
            assertTrue("the location tab settles: $events location events", fragmentOn<ActiveLocationFragment>(main)?.isResumed == true && events < 5)
            model.unregister(MusScreensModel.Event.GPS_STATE_CHANGE, counter)
            var block: View? = null
            waitFor("Set location", 30) { block = fragmentOn<FixedLocationAndReturnFragment>(main)?.view; block?.isShown == true }
            // The open curtain's location page shows: its pages sized, its texts the values alone (no "Empty" before them),
            // "Set location" with its timed choice, which a finger's tap checks and unchecks.
            val locationPage = fragmentOn<ActiveLocationFragment>(main)!!.requireView()
            val fields = listOf(R.id.musLocationWorkStatusHtml, R.id.musLocationAccuracyHtml, R.id.musLocationUpdateFrequencyHtml, R.id.musLocationRetentionDaysHtml)
                .map { locationPage.findViewById<TextView>(it) }
            val timed = block!!.findViewById<CheckBox>(R.id.musActiveLocationTimedFixedCheckbox)
            val curtain = listOf<View>(main.findViewById(R.id.curtainContentScroller), main.findViewById(R.id.viewPager), locationPage, block!!, timed)
            assertTrue("curtain ${curtain.map(::shown)}, texts ${fields.map { "${it.text} ${shown(it)}" }}",
                curtain.all(::sized) && fields.all { sized(it) && it.text.isNotBlank() && !it.text.startsWith("Empty") })
            // The page scrolls to the choice, as the user's finger would scroll it.
            timed.requestRectangleOnScreen(Rect(0, 0, timed.width, timed.height), true)
            for (checked in listOf(true, false)) {
                tap(main, timed)
                assertEquals(checked, timed.isChecked)
            }
            assertReadsAsText(main, R.string.musActiveLocationBackAfter, block!!.findViewById<CheckBox>(R.id.musActiveLocationTimedFixedCheckbox).text)
            block!!.findViewById<View>(R.id.curtainStaticLocationSendButton).performClick()
            waitFor("static location stored", 30) {
                standIn.responder().get("AvailabilityId").asInt == 3 && model.getFixedLocation() != null && fragmentOn<FixedLocationFragment>(main)?.view != null
            }
            fragmentOn<FixedLocationFragment>(main)!!.requireView().findViewById<View>(R.id.musCancelStaticLocationButton).performClick()
            waitFor("active location stored", 30) {
                standIn.responder().get("AvailabilityId").asInt == 1 && model.getFixedLocation() == null && fragmentOn<ActiveLocationFragment>(main)?.view != null
            }
            shadowOf(main).clickMenuItem(R.id.action_location)
            waitFor("the location tab closed", 30) { main.supportFragmentManager.findFragmentByTag("MusFragment") == null }

            // Status, from the top bar: a mobility picked, then offline and on call again, each stored and shown back.
            shadowOf(main).clickMenuItem(R.id.action_status)
            var tabs: TabLayout? = null
            waitFor("status tabs", 30) { tabs = main.findViewById(R.id.stateSettingsSwitch); (tabs?.tabCount ?: 0) == 2 }
            // Mobility, on the on-call tab the screen opens on: the third one stored, and the user the stand-in answers
            // taken by the app.
            var mobility: Spinner? = null
            waitFor("mobility choices", 30) { mobility = main.findViewById(R.id.onCallMobilitySpinner); (mobility?.adapter?.count ?: 0) == 3 && mobility?.selectedView != null }
            // The spinner's own first selection, which the screen ignores, is delivered before the user picks.
            ShadowLooper.idleMainLooper()
            mobility!!.setSelection(2)
            waitFor("mobility stored", 30) {
                standIn.responder().get("MobilityId")?.asInt == 3 && ConfigurationStore.getInstance().userDetails.mobilityId == 3L
            }
            // The status page shows its choices, and a finger's tap on one picks it.
            assertTrue("tabs ${shown(tabs)}, mobility ${shown(mobility)}", sized(tabs!!.getTabAt(1)!!.view) && sized(mobility))
            tap(main, tabs!!.getTabAt(1)!!.view)
            waitFor("offline stored", 30) { standIn.responder().get("AvailabilityId").asInt == 2 && tabs!!.selectedTabPosition == 1 }
            assertEquals(MusScreensModel.DutyType.OFFLINE, model.currentDutyState)
            tap(main, tabs!!.getTabAt(0)!!.view)
            waitFor("on call stored", 30) { standIn.responder().get("AvailabilityId").asInt == 1 && tabs!!.selectedTabPosition == 0 }
            assertEquals(MusScreensModel.DutyType.ON_CALL, model.currentDutyState)
            // The curtain's communication page, by a finger's tap on its tab: its lines shown, the test send's button captioned.
            val pages = main.findViewById<TabLayout>(R.id.tabLayout)
            tap(main, (0 until pages.tabCount).map { pages.getTabAt(it)!!.view }.first { viewWithText(it, main.getString(R.string.communication)) != null })
            var send: TextView? = null
            waitFor("the communication page", 30) { send = viewWithText(main.findViewById(R.id.viewPager), main.getString(R.string.commCurtainTest)) as? TextView; sized(send) }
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
            main.findViewById<TextView>(R.id.profileAckButton).apply { assertEquals(main.getString(R.string.sendUpdate), text.toString()) }.performClick()
            waitFor("profile stored", 30) {
                standIn.responder().getAsJsonArray("TitleList")?.get(0)?.asJsonObject?.get("IsInActive")?.asBoolean == true
            }

            // Ring tones, from the settings: the organisation's tones listed, one picked for snoozed incidents and stored.
            openSetting(main, R.string.notifications)
            var tones: ExpandableListView? = null
            waitFor("ring tones", 30) {
                tones = main.findViewById(R.id.ringtoneList)
                tones != null && AlertSoundManager.getOrCreateInstance().catalogue.hasSounds()
            }
            tones!!.performItemClick(View(main), 1, 1)
            val picker = ShadowDialog.getLatestDialog() as AlertDialog
            // The picked tone previews (a ten-minute sound), and closing the picker stops the preview.
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600000, 0) }
            val players = AlertSoundManager::class.java.getDeclaredField("players").apply { isAccessible = true }
            val previewing = { (players.get(AlertSoundManager.getOrCreateInstance()) as Map<*, *>).values.any { (it as AlertSoundManager.PlayerDescriptor).player.isPlaying } }
            picker.listView.performItemClick(View(main), 1, 1)
            waitFor("the tone previewed", 30) { previewing() }
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor("the preview stopped", 30) { !previewing() }
            val picked = AlertSoundManager.getOrCreateInstance().catalogue.playableSounds[1].soundName
            waitFor("ring tone stored", 30) {
                standIn.responder().getAsJsonArray("UserSounds")?.any { it.asJsonObject.get("SoundName").asString == picked } == true
            }

            // Utilities, from the settings: the switch says what it turns on and off, and takes the permanent notification
            // (the app's service's, 1001) away and brings it back.
            openSetting(main, R.string.utilsScreen)
            var toggle: Switch? = null
            waitFor("utilities", 30) { toggle = main.findViewById(R.id.settingsTogglePermanentNotification); toggle != null }
            assertReadsAsText(main, R.string.utilsPermanentNotification, toggle!!.text)
            val notifications = shadowOf(main.getSystemService(NotificationManager::class.java))
            repeat(2) {
                toggle!!.performClick()
                waitFor("the permanent notification as the switch says", 30) {
                    startServices(main.application)
                    (notifications.getNotification(1001) != null) == toggle!!.isChecked
                }
            }

            // The contacts page, from the settings: the app's web view loads it from the stand-in.
            openSetting(main, R.string.contacts)
            var page: String? = null
            waitFor("contacts page", 30) { page = main.findViewById<WebView>(R.id.fragmentWebView)?.let { shadowOf(it).lastLoadedUrl }; page != null }
            assertTrue(page, page!!.startsWith("https://127.0.0.1:${standIn.httpsPort}/sos/SOSContacts.aspx?"))
            val contacts = URL(page).openConnection() as HttpsURLConnection
            assertEquals(200, contacts.responseCode)
        }
    }
}

/** A finger's tap on the middle of [view]: down and up at its place on [activity]'s window, as the screen delivers them. */
internal fun tap(activity: Activity, view: View) {
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val time = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
}

/** A finger's tap on the middle of [view]: down and up at its place on its window, as the screen delivers them. */
internal fun tap(view: View) {
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val time = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
}
