package start

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic_uu.ui.DynamicUserUpdateFormActivity
import com.calvelia.nfresponder.apis.features.reporter.presentation.ReporterViewModel
import com.calvelia.nfresponder.apis.features.reporter.ui.ReporterFormFragment
import com.calvelia.nfresponder.apis.features.reporter.ui.ReporterFragment
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.AssetLookupSearchFragment
import com.calvelia.nfresponder.apis.ui.screens.HubKeys
import com.calvelia.nfresponder.apis.ui.screens.MainActivity
import com.calvelia.nfresponder.apis.utils.resource.Resource
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.client.android.Intents
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * From the app's start, signed in as the seed user: the policy screen shows the user's policy; a user update with
 * its form is sent and stored; a scanned code reaches the asset search; a report of a kind with its form and place
 * is sent from the reporter's own send control, twice, while a required field left empty keeps the control off;
 * without a connection the report is queued with an abort notification, which its action cancels.
 */
@RunWith(RobolectricTestRunner::class)
class ReporterUpdatesPolicyTest {

    @Test
    fun reportsUpdatesAndPolicyFromTheStart() {
        ResponderStandIn().use { standIn ->
            // Android creates the manifest's content providers at the app's start; Robolectric creates none.
            Robolectric.setupContentProvider(PicassoProvider::class.java, "com.calvelia.nfresponder.apis.com.squareup.picasso")
            val main = signInToMain(standIn)
            val app = main.application
            waitFor("the app's setup, which loads the user's policy", 120) {
                startServices(app)
                standIn.logged("GET \\S*/UserPolicies/Query/json/1001/1001\\S* -> 200")
            }

            // The policy screen: the user's policy, as UserPolicies/Query answers it.
            open(main, HubKeys.POLICY)
            waitFor("the user's policy on the policy screen", 60) {
                views(main.window.decorView).any { it.id == R.id.policyNameTextView && (it as TextView).text.toString() == "Field responder" }
            }

            // A scanned code, fed to the scanner's result path, opens the asset search for it.
            open(main, HubKeys.SCAN)
            var scan: Intent? = null
            waitFor("the scanner", 30) {
                scan = shadowOf(main).nextStartedActivityForResult?.intent
                scan != null
            }
            shadowOf(main).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "ASSET-42"))
            waitFor("the asset search for the scanned code", 30) {
                main.supportFragmentManager.fragments.any { it is AssetLookupSearchFragment && it.arguments?.deepString()?.contains("ASSET-42") == true }
            }

            // Two reports from the reporter's send control, each stored with its kind, place and form.
            report(main, app, standIn, "2")
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.doneView).performClick()
            val second = report(main, app, standIn, "3")

            // A user update with a form: the status opens its form, whose values go with the update.
            open(main, HubKeys.SITUATION)
            var onMyWay: View? = null
            waitFor("the user updates", 60) {
                onMyWay = views(main.window.decorView).firstOrNull { it.id == R.id.dynamicStatusItemText && (it as TextView).text.toString() == "On my way" }
                onMyWay != null
            }
            assertFalse(views(main.window.decorView).any { it.id == R.id.noUserUpdatesTextView && it.visibility == View.VISIBLE })
            generateSequence(onMyWay) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
            var formRequest: Intent? = null
            waitFor("the update's form", 60) {
                formRequest = shadowOf(main).nextStartedActivityForResult?.intent
                formRequest != null
            }
            val form = Robolectric.buildActivity(DynamicUserUpdateFormActivity::class.java, formRequest).setup().get()
            var arrival: EditText? = null
            try {
                waitFor("the form's fields", 60) {
                    assertFalse("the form closed: " + shadowOf(form).resultIntent?.getStringExtra("message"), form.isFinishing)
                    arrival = views(form.window.decorView).filterIsInstance<EditText>().firstOrNull()
                    arrival != null
                }
            } catch (e: AssertionError) {
                throw AssertionError(e.message + "; the form holds " + views(form.window.decorView).map { it.javaClass.simpleName + ":" + (it as? TextView)?.text }.toList())
            }
            arrival!!.setText("12")
            val container = form.findViewById<ViewGroup>(R.id.viewsContainer)
            container.getChildAt(container.childCount - 1).performClick()
            waitFor("the form saved", 30) { form.isFinishing }
            shadowOf(main).receiveResult(formRequest, shadowOf(form).resultCode, shadowOf(form).resultIntent)
            waitFor("the user update stored", 90) {
                list(standIn, "UserUpdates").any { it["StatusId"].asInt == 3 && it.toString().contains("\"Value\":\"12\"") }
            }

            // No connection: the report is queued, with a notification whose action aborts it.
            standIn.javaClass.getDeclaredField("process").apply { isAccessible = true }.let { (it.get(standIn) as Process).destroy() }
            second.requireView().findViewById<View>(R.id.sendReportTextView).performClick()
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            waitFor("the offline report's abort notification", 30) { notifications.allNotifications.any { it.actions?.isNotEmpty() == true } }
            val pending = notifications.allNotifications.first { it.actions?.isNotEmpty() == true }
            // The action's broadcast, delivered to the receiver it names as the system would.
            val abort = shadowOf(pending.actions[0].actionIntent).savedIntent
            (Class.forName(abort.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, abort)
            waitFor("the abort cancelling the notification", 30) { notifications.allNotifications.none { it.actions?.isNotEmpty() == true } }
        }
    }

    /**
     * Opens the reporter from the dashboard, picks the first kind, takes the device's position (the map's centre
     * button: the map itself does not call back under Robolectric), fills the form's required field and sends.
     */
    private fun report(main: MainActivity, app: Application, standIn: ResponderStandIn, injured: String): ReporterFragment {
        val before = main.supportFragmentManager.fragments.filterIsInstance<ReporterFragment>().toSet()
        open(main, HubKeys.REPORT)
        var reporter: ReporterFragment? = null
        waitFor("the reporter", 30) {
            reporter = main.supportFragmentManager.fragments.filterIsInstance<ReporterFragment>().firstOrNull { it !in before && it.view != null }
            reporter != null
        }
        val root = reporter!!.requireView()
        val viewModel = ViewModelProvider(reporter!!)[ReporterViewModel::class.java]

        var kinds: ListView? = null
        waitFor("the incident kinds", 60) {
            kinds = views(root).filterIsInstance<ListView>().firstOrNull { it.id == R.id.incidentTypeListView && it.adapter.count >= 2 }
            kinds != null
        }
        kinds!!.performItemClick(null, 0, 0)
        root.findViewById<View>(R.id.nextTextView).performClick()

        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        viewModel.fetchLocation(null).observe(reporter!!.viewLifecycleOwner) {
            if (it.status == Resource.Status.SUCCESS) viewModel.currentAddress = it.data!!
        }
        waitFor("the place at the device's position", 60) {
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 32.0855; longitude = 34.7820; accuracy = 8f; time = System.currentTimeMillis() })
            viewModel.isCurrentAddressComplete()
        }
        assertEquals("Riverside station", viewModel.currentAddress.name)
        root.findViewById<View>(R.id.nextTextView).performClick()

        val send = root.findViewById<TextView>(R.id.sendReportTextView)
        var field: EditText? = null
        waitFor("the kind's form", 60) {
            val formView = reporter!!.childFragmentManager.fragments.filterIsInstance<ReporterFormFragment>().firstOrNull()?.view
            field = formView?.let { views(it).filterIsInstance<EditText>().firstOrNull() }
            field != null
        }
        assertFalse("a required field is empty: the report can't be sent", send.isEnabled)
        field!!.requestFocus()
        field!!.setText(injured)
        field!!.clearFocus()
        waitFor("the send control enabled", 30) { send.isEnabled }

        val sent = reports(standIn).size
        send.performClick()
        waitFor("the report stored", 60) { reports(standIn).size == sent + 1 }
        val stored = reports(standIn).last()
        assertEquals(21, stored["Details"].asJsonObject["MissionKindId"].asInt)
        assertEquals(701, stored["Details"].asJsonObject["POIId"].asInt)
        assertTrue(stored["DynamicFieldsSection"].asJsonObject["DynamicFields"].asJsonArray
            .any { it.asJsonObject["ID"].asInt == 3101 && it.asJsonObject["Value"].asString == injured })
        return reporter!!
    }

    private fun reports(standIn: ResponderStandIn) = list(standIn, "Incidents").filter { !it["IsSos"].asBoolean }

    private fun list(standIn: ResponderStandIn, name: String): List<JsonObject> =
        JsonParser.parseString(standIn.state()).asJsonObject.getAsJsonArray(name)?.map { it.asJsonObject } ?: emptyList()

    /** A dashboard button, as the dashboard hands it to the main screen. */
    private fun open(main: MainActivity, key: HubKeys) {
        main.show3(main.supportFragmentManager.fragments.first(), "SelectDashItem", bundleOf(HubKeys::class.java.name to key.name))
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    }

    private fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    private fun Bundle.deepString(): String = keySet().joinToString { key ->
        when (val value = get(key)) {
            is Bundle -> value.deepString()
            else -> "$key=$value"
        }
    }
}
