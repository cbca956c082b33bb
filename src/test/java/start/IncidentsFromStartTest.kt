package start

import android.webkit.WebView
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.jsbridge.PluginRouter
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.screens.HubKeys
import com.calvelia.nfresponder.apis.ui.screens.JournalFragment
import com.calvelia.nfresponder.apis.ui.screens.ResponderFragment
import com.calvelia.nfresponder.apis.ui.screens.dashboard.DashboardV2Fragment
import com.calvelia.nfresponder.apis.utils.locale.Localisation
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * From the app's start, the responder opens Incidents from the dashboard. The journal page's calls, made on the
 * JavaScript interface the fragment adds as the page's script makes them (Robolectric's WebView runs no script), list
 * the stand-in's incidents dispatched to the user with their details, and open one on the responder screen; there the
 * page's status buttons accept it (stored on the stand-in), accept it again (refused by the app's own rule, nothing
 * sent) and update it (stored).
 */
@RunWith(RobolectricTestRunner::class)
class IncidentsFromStartTest {

    @Test
    fun journalOpensAnIncidentWhereTheUserAcceptsAndUpdatesIt() {
        ResponderStandIn().use { standIn ->
            val activity = signInToMain(standIn)
            // The services the app started, run as the system would; their setup starts the app's incident store.
            waitFor("the app's setup", 90) {
                startServices(activity.application)
                standIn.logged("POST \\S*/incident/IncidentStateForMobile/\\S* -> 200")
            }
            val dashboard = fragments(activity.supportFragmentManager).filterIsInstance<DashboardV2Fragment>().first()
            dashboard.showRespondersFragment(HubKeys.INCIDENTS, null)
            var journal: JournalFragment? = null
            waitFor("the journal", 30) {
                journal = fragments(activity.supportFragmentManager).filterIsInstance<JournalFragment>().firstOrNull { it.view != null }
                journal != null
            }
            activity.assets.open("www/Journal/index.html").close()
            val journalPage = Page(journal!!.requireView().findViewById(R.id.fragmentWebView))
            // An action the app does not serve is turned down at once (bridge.js rejects on null), not left pending.
            assertNull(journalPage.exec("noSuchAction"))

            // The page's script: the server's address and headers, the user's incidents, each one's details.
            val comm = JSONObject(journalPage.call("getCommunicationParams").getString("message"))
            val connection = URL(comm.getString("ApiPath").trimEnd('/') + "/api/" + Localisation.getLocaleTag() +
                "/MobileApp/QueryDashboard/json/1001/1001?MobileUserId=5001").openConnection() as HttpsURLConnection
            val headers = comm.getJSONObject("Header")
            headers.keys().forEach { connection.setRequestProperty(it, headers.getString(it)) }
            val items = JSONObject(connection.inputStream.reader().readText()).getJSONArray("DashboardQueryResponseItems")
            val ids = (0 until items.length()).map { items.getJSONObject(it) }.filter { it.getInt("DashboardQueryResponseItemType") == 1 }
                .map { it.getLong("IncidentId") }
            assertTrue(ids.toString(), ids.containsAll(listOf(7001L, 7002L)))
            val kinds = ids.map { id ->
                val answer = journalPage.call("getIncidentDataFromApi", "[\"$id\"]")
                assertTrue(answer.toString(), answer.getBoolean("isSuccess"))
                JSONObject(answer.getString("message")).getJSONArray("IncidentQueryResponses").getJSONObject(0)
                    .getJSONObject("IncidentDetailsSection").getJSONObject("IncidentDetailsData").getString("IncidentKindName")
            }
            assertTrue(kinds.toString(), kinds.containsAll(listOf("Fallen tree", "Flooded cellar")))

            // Opening the first one shows the responder screen, with the PTT button on its overlay.
            assertTrue(journalPage.call("switchToScreen", "[\"responder\", 7001]").getBoolean("isSuccess"))
            var responder: ResponderFragment? = null
            waitFor("the responder screen", 30) {
                responder = fragments(activity.supportFragmentManager).filterIsInstance<ResponderFragment>().firstOrNull { it.view != null }
                responder != null
            }
            assertEquals(7001L, responder!!.requireArguments().getLong("IncidentIdExtra"))
            assertNotNull(responder!!.requireView().findViewById<ImageButton>(R.id.responderFloatingPttButton))
            activity.assets.open("www/responder/main/html/index.html").close()
            val responderPage = Page(responder!!.requireView().findViewById(R.id.fragmentWebView))

            // Accept, accept again, update: the page's buttons.
            assertTrue(responderPage.call("setIncidentUserStatus", "[7001, 115]").getBoolean("isSuccess"))
            assertEquals(listOf(100, 115), statuses(standIn, 7001))
            assertFalse(responderPage.call("setIncidentUserStatus", "[7001, 115]").getBoolean("isSuccess"))
            assertTrue(responderPage.call("setIncidentUserStatus", "[7001, 110]").getBoolean("isSuccess"))
            assertEquals(listOf(100, 115, 110), statuses(standIn, 7001))
        }
    }

    /** The statuses the stand-in stored for the seed responder in [incidentId], in order. */
    private fun statuses(standIn: ResponderStandIn, incidentId: Long): List<Int> {
        val incidents = JSONObject(standIn.state()).getJSONArray("Incidents")
        val incident = (0 until incidents.length()).map { incidents.getJSONObject(it) }.first { it.getLong("IncidentId") == incidentId }
        val updates = incident.getJSONArray("StatusUpdates")
        return (0 until updates.length()).map { updates.getJSONObject(it) }.filter { it.getLong("UserId") == 5001L }.map { it.getInt("StatusId") }
    }

    private fun fragments(manager: FragmentManager): List<Fragment> =
        manager.fragments.flatMap { listOf(it) + (if (it.isAdded) fragments(it.childFragmentManager) else emptyList()) }

    /** A page's side of the JavaScript interface (www/bridge.js): Android.exec, and JsBridgeContext.dequeue for later answers. */
    private class Page(webView: WebView) {
        private val android = shadowOf(webView).getJavascriptInterface("Android") as PluginRouter
        private val context = shadowOf(webView).getJavascriptInterface("JsBridgeContext")
        private val dequeue = context.javaClass.getDeclaredMethod("dequeue").apply { isAccessible = true }
        private val answers = HashMap<String, JSONObject>()
        private var calls = 0

        fun exec(action: String): String? = android.exec("NF", action, "[]", "call${++calls}")

        fun call(action: String, args: String = "[]"): JSONObject {
            val key = "call${++calls}"
            val answer = JSONObject(android.exec("NF", action, args, key)!!)
            if (answer.getBoolean("finished")) return answer
            waitFor(action, 60) {
                generateSequence { (dequeue.invoke(context) as String).takeIf { it.isNotEmpty() } }
                    .forEach { JSONObject(it).let { a -> answers[a.getString("messageKey")] = a } }
                answers.containsKey(key)
            }
            return answers.remove(key)!!
        }
    }
}
