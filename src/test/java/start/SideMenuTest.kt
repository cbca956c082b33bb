package start

import android.app.Activity
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import alert.sound.AlertSoundManager
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.screens.AboutActivity
import com.calvelia.nfresponder.apis.ui.screens.PanicActivity
import com.calvelia.nfresponder.apis.ui.screens.PanicSliderFragment
import com.calvelia.nfresponder.apis.ui.screens.RingTonesFragment
import com.calvelia.nfresponder.apis.ui.screens.SettingsFragment
import com.calvelia.nfresponder.apis.ui.screens.navigators.ScreenNames
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.TimeUnit

/**
 * From the app's start, signed in as the seed user `responder`, on the main screen: the dashboard's SOS slider reads as
 * a sentence and an escort started from the dashboard shows its countdown without an exception; then each entry of the
 * side menu opens its screen, which hides the one below it (the policy screen with its header in the policy's colour and
 * its User updates card's statuses; Scan code starts the scanner's screen, which the app installs); settings, About
 * and the ring tones read as words.
 */
@RunWith(RobolectricTestRunner::class)
class SideMenuTest {

    /** The screen each side-menu entry opens, by its caption. */
    private val menuScreens = mapOf(R.string.home to ScreenNames.DASHBOARD, R.string.map to ScreenNames.INCIDENTS_MAP,
        R.string.report to ScreenNames.REPORTER, R.string.incidents to ScreenNames.INCIDENTS, R.string.updateSituation to ScreenNames.UPDATE,
        R.string.messages to ScreenNames.MESSAGES, R.string.policy to ScreenNames.POLICY_SCREEN, R.string.scanCode to ScreenNames.SCAN_CODE_SCREEN,
        R.string.assetLookupName to ScreenNames.ASSET_LOOKUP_SEARCH, R.string.pttChannels to ScreenNames.PTT,
        R.string.escortMe to ScreenNames.ESCORT, R.string.debug to ScreenNames.DEBUG)

    @Test
    fun eachEntryOpensItsScreen() {
        ResponderStandIn().use { standIn ->
            val main = signInToMain(standIn)
            // The services the app starts after sign-in, run as the system would.
            waitFor("services set up", 120) { startServices(main.application); AlertSoundManager.getOrCreateInstance().alertConfig != null }

            // The dashboard's SOS button shows the slider for a second; it names the centre after a sentence of its own.
            val dashboardButton = { caption: String ->
                descendants(main.window.decorView).first { it.id == R.id.dashboardButtonText && it.isShown && (it as TextView).text.toString() == caption }
                    .let { text -> generateSequence(text) { it.parent as? View }.first { (it.parent as View).id == R.id.dashboardToolbar } }
            }
            val t = SystemClock.uptimeMillis()
            dashboardButton("SOS").dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            var message: TextView? = null
            waitFor("the slider's message", 10) { message = main.findViewById(R.id.slideToSendSosMessageToNumber); message?.text?.isNotBlank() == true }
            assertTrue(message!!.text.toString(), message!!.text.startsWith(main.getString(R.string.slideToSendSosMessageTo)) && !message!!.text.contains("%"))
            waitFor("the slider gone", 10) { main.supportFragmentManager.fragments.none { it is PanicSliderFragment } }

            // An escort started from the dashboard shows its countdown, set up without an exception.
            val err = System.err
            val printed = ByteArrayOutputStream()
            System.setErr(PrintStream(printed, true))
            try {
                dashboardButton("Escort").performClick()
                var start: View? = null
                waitFor("the escort's start", 30) { start = descendants(main.window.decorView).firstOrNull { it.id == R.id.escort_setup_button_start && it.isShown && it.isEnabled }; start != null }
                start!!.performClick()
                waitFor("the escort's countdown", 30) { descendants(main.window.decorView).any { it.id == R.id.escort_countdown_indicator && it.isShown } }
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            } finally {
                System.setErr(err)
                err.print(printed)
            }
            assertFalse(printed.toString(), printed.toString().contains("at com.calvelia.nfresponder.apis.subsystems.escortsubsystem.EscortActionFragment"))

            // Each entry of the side menu opens its screen: a screen of the main screen, the SOS screen, the dialer, or
            // the logout's confirmation. The policy screen shows the user's policy, loaded by the app's setup.
            waitFor("the user's policy", 60) { standIn.logged("GET \\S*/UserPolicies/Query/json/1001/1001\\S* -> 200") }
            val entries = main.findViewById<NavigationView>(R.id.nav_view).findViewById<ListView>(R.id.nav_view_list)
            val fm = main.supportFragmentManager
            for (i in 0 until entries.adapter.count) {
                val row = entries.adapter.getView(i, null, entries)
                val caption = row.findViewById<TextView>(R.id.nav_menu_row_text).text.toString()
                val screen = menuScreens.entries.firstOrNull { main.getString(it.key) == caption }?.value
                shadowOf(main).clearNextStartedActivities()
                val dialog = ShadowDialog.getLatestDialog()
                entries.performItemClick(row, i, entries.adapter.getItemId(i))
                waitFor("side menu's $caption", 30) {
                    when (caption) {
                        main.getString(R.string.drawer_sos) -> shadowOf(main).peekNextStartedActivity()?.component?.className == PanicActivity::class.java.name
                        main.getString(R.string.callEmergencyNumber) -> shadowOf(main).peekNextStartedActivity()?.data?.scheme == "tel"
                        main.getString(R.string.logout) -> ShadowDialog.getLatestDialog().let { it !== dialog && it?.isShowing == true }
                        else -> screen != null && fm.backStackEntryCount > 0 && fm.getBackStackEntryAt(fm.backStackEntryCount - 1).name == screen.name &&
                            fm.fragments.last().isResumed
                    }
                }
                // The screen, added over the one below it, hides it with the theme's background.
                if (screen != null) main.findViewById<ViewGroup>(R.id.mainContentContainer).let { shown ->
                    assertEquals(caption, PixelFormat.OPAQUE, shown.getChildAt(shown.childCount - 1).background?.opacity)
                }
                if (screen == ScreenNames.POLICY_SCREEN) policyShown(main)
                // The scan code screen starts the scanner's screen, which the app installs.
                if (screen == ScreenNames.SCAN_CODE_SCREEN) {
                    waitFor("the scanner's screen", 30) { shadowOf(main).peekNextStartedActivity() != null }
                    assertNotNull(main.packageManager.resolveActivity(shadowOf(main).nextStartedActivity, 0))
                }
            }

            // Settings, from the side menu's bottom: its entries read as words; About's caption says what the time above
            // it is; the ring tones' groups, under Notifications, read as words too.
            ShadowDialog.getLatestDialog()?.dismiss()
            main.findViewById<NavigationView>(R.id.nav_view).findViewById<View>(R.id.sideMenuBottonPartSettings).performClick()
            var settings: ListView? = null
            waitFor("settings", 30) { settings = fragmentOn<SettingsFragment>(main)?.takeIf { it.isResumed }?.view?.findViewById(R.id.settingsListView); settings != null }
            val rows = (0 until settings!!.adapter.count).map { settings!!.adapter.getView(it, null, settings).findViewById<TextView>(R.id.settingTextView) }
            val row = { id: Int -> rows.first { it.text.toString() == main.getString(id) } }
            listOf(R.string.utilsScreen, R.string.menuPrivacyPolicy, R.string.menuPermissions).forEach { assertReadsAsText(main, it, row(it).text) }
            row(R.string.about).performClick()
            val about = follow(main) as AboutActivity
            assertReadsAsText(main, R.string.lastLocationSentTimeCaption, about.findViewById<TextView>(R.id.aboutLastLocationSentTimeCaption).text)
            row(R.string.notifications).performClick()
            var tones: ExpandableListView? = null
            waitFor("ring tones", 30) { tones = fragmentOn<RingTonesFragment>(main)?.takeIf { it.isResumed }?.view?.findViewById(R.id.ringtoneList); tones != null }
            assertReadsAsText(main, R.string.ringtoneNewIncidentGroupName,
                tones!!.expandableListAdapter.getGroupView(0, false, null, tones).findViewById<TextView>(R.id.ringToneLineTitle).text)
        }
    }

    /** The policy screen's header names the policy and the user, with no loading title left; the User updates card, opened, lists the policy's statuses. */
    private fun policyShown(main: Activity) {
        val decor = main.window.decorView
        val shownText = { id: Int -> descendants(decor).firstOrNull { it.id == id && it.isShown }?.let { (it as TextView).text.toString() } }
        waitFor("the policy's header", 30) { shownText(R.id.policyNameTextView) == "Field responder" }
        assertEquals("Robin Hale", shownText(R.id.userNameTextView))
        assertEquals(null, shownText(R.id.sectionTitleTextView))
        val header = descendants(decor).first { it.id == R.id.policyHeaderContainer }.background as GradientDrawable
        assertEquals("the policy's colour", 0xFF1565C0.toInt(), header.color?.defaultColor)
        var card: View? = null
        val cards = descendants(decor).first { it.id == R.id.policyContentContainer } as RecyclerView
        waitFor("the User updates card", 30) {
            cards.scrollToPosition(cards.adapter!!.itemCount - 1)
            card = descendants(cards).firstOrNull { it.id == R.id.headerTextView && (it as TextView).text.toString() == main.getString(R.string.userUpdates) }
                ?.let { title -> generateSequence(title) { it.parent as? View }.first { it.parent is RecyclerView } }
            card != null
        }
        card!!.findViewById<View>(R.id.headerExpandView).performClick()
        waitFor("the policy's statuses in the card", 30) { listOf("Available", "Busy", "On my way").all { viewWithText(card!!, it) != null } }
    }
}
