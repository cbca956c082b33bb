package start

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.reporter.model.AddressResult
import com.calvelia.nfresponder.apis.features.reporter.presentation.OfflineReportAbortBroadcastReceiver
import com.calvelia.nfresponder.apis.features.reporter.presentation.ReporterViewModel
import com.calvelia.nfresponder.apis.features.reporter.ui.ReporterFormFragment
import com.calvelia.nfresponder.apis.features.reporter.ui.ReporterFragment
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.AssetLookupFrameworkFragment
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.AssetLookupSearchFragment
import com.calvelia.nfresponder.apis.ui.screens.dashboard.DashboardV2Fragment
import com.google.android.material.navigation.NavigationView
import com.calvelia.nfresponder.apis.ui.screens.HubKeys
import com.calvelia.nfresponder.apis.ui.screens.MainActivity
import com.calvelia.nfresponder.apis.ui.screens.camera_subapp.CameraFragment
import com.calvelia.nfresponder.apis.utils.resource.Resource
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * From the app's start, signed in as the seed user: the policy screen shows the user's policy; a scanned policy code,
 * fed to the scanner's own result path, reaches the asset search and activates the policy's triggers; a kind's form
 * with one field of each type opens, its barcode field's scan fills the field, and photos taken by finger with the app's
 * camera for its picture field are shown, uploaded and sent with its report; a report of a
 * kind with its form and place is sent from the reporter's own send control and stored once, while a required field
 * left empty keeps the control off; without a connection the report is queued with an abort notification of its own,
 * whose action cancels it: the aborted report never reaches the server once it is back. The next report spends the
 * incidents quota, and Report is refused.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReporterUpdatesPolicyTest {

    @Test
    fun policyScanAndReportsFromTheStart() {
        // Android names the app's main process after its package; WorkManager runs work only in that process.
        ApplicationProvider.getApplicationContext<Application>().applicationInfo.let { it.processName = it.packageName }
        // The walk's own seed: an incidents quota of 3 reports, which its three sent reports spend.
        val seed = Files.createTempFile("seed", ".json").toFile().apply {
            deleteOnExit()
            writeText(File("stubs/responder-server/seed.json").readText().replace("\"QuotaType\": 1, \"ProfileId\": 3, \"Total\": 50", "\"QuotaType\": 1, \"ProfileId\": 3, \"Total\": 3"))
        }
        val standIn = ResponderStandIn("--seed", seed.path)
        var serverUp = true
        try {
            val main = signInToMain(standIn)
            val app = main.application
            waitFor("the app's setup, which loads the user's policy", 120) {
                startServices(app)
                standIn.logged("GET \\S*/UserPolicies/Query/json/1001/1001\\S* -> 200")
            }

            // The policy screen: the user's policy, as UserPolicies/Query answers it.
            open(main, HubKeys.POLICY)
            waitFor("the user's policy on the policy screen", 60) {
                descendants(main.window.decorView).any { it.id == R.id.policyNameTextView && (it as TextView).text.toString() == "Field responder" }
            }
            // Its three cards, the first one drawn.
            waitFor("the policy's cards", 30) {
                descendants(main.window.decorView).any { it.id == R.id.policyContentContainer && (it as RecyclerView).adapter?.itemCount == 3 } &&
                    descendants(main.window.decorView).any { it.id == R.id.headerTextView && it.isShown && (it as TextView).text.toString() == main.getString(R.string.accessControlAndqrCode) }
            }
            // The seed's policy names no access controls: its card shows the code with no access lines.
            assertTrue(descendants(main.window.decorView).none { it.id == R.id.accessControlContainer && it.isShown })

            // A scanned policy code, fed to the scanner's result path, opens the asset search for it, which shows the
            // user's policy and activates its triggers: the activation reaches the stand-in once the device is online.
            open(main, HubKeys.SCAN)
            var scan: Intent? = null
            waitFor("the scanner", 30) {
                scan = shadowOf(main).nextStartedActivityForResult?.intent
                scan != null
            }
            shadowOf(main).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "D1_1001_5001_policy-field_0"))
            waitFor("the asset search for the scanned code", 30) {
                main.supportFragmentManager.fragments.any { it is AssetLookupSearchFragment && it.arguments?.deepString()?.contains("D1_1001_5001") == true }
            }
            waitFor("the policy's trigger activation stored", 60) {
                networkUp(app)
                JsonParser.parseString(standIn.state()).asJsonObject.getAsJsonArray("TriggerActivations")?.any {
                    it.asJsonObject["UserId"].asLong == 5001L && it.asJsonObject["PolicyId"].asString == "policy-field"
                } == true
            }
            fragmentOn<AssetLookupFrameworkFragment>(main)!!.parentFragmentManager.popBackStack()
            waitFor("the lookup closed", 10) { fragmentOn<AssetLookupSearchFragment>(main) == null }

            formWithEachFieldType(main, app, standIn)

            // A report from the reporter's send control, stored once with its kind, place and form.
            sendReport(main, app, "2") { standIn.state() }

            // The server out of reach: the report is queued, with a notification whose action aborts it: that report's
            // own, as the action's pending intent is the job's (its request code), not one shared by every queued report.
            val send = fillReport(main, app, "4")
            val held = Files.createTempDirectory("responder-held").toFile().also { standIn.data.copyRecursively(it, overwrite = true) }
            val reported = reports(standIn.state()).size
            serverUp = false
            standIn.close()
            send.performClick()
            val notifications = app.getSystemService(NotificationManager::class.java)
            val abortAction = { n: Notification -> n.actions?.firstOrNull()?.actionIntent }
            val aborts = { notifications.activeNotifications.filter { abortAction(it.notification)?.let { shadowOf(it).savedIntent.component?.className } == OfflineReportAbortBroadcastReceiver::class.java.name } }
            waitFor("the offline report's abort notification", 60) { aborts().isNotEmpty() }
            val queued = aborts().single()
            assertEquals(queued.id, shadowOf(abortAction(queued.notification)).requestCode)
            // The action's broadcast, delivered to the receiver it names as the system would.
            OfflineReportAbortBroadcastReceiver().onReceive(app, shadowOf(abortAction(queued.notification)).savedIntent)
            assertTrue("the abort cancels the notification", aborts().isEmpty())

            // The network back, and the server with it (on its port, with what it held): the aborted report's work is
            // cancelled, so the report never reaches the server.
            val back = restart(standIn.httpsPort, held)
            try {
                networkUp(app)
                val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(queued.id.toString()).get().map { it.state } }
                waitFor("the aborted report's work ended", 60) { work().all { it.isFinished } }
                assertEquals(listOf(WorkInfo.State.CANCELLED), work())
                assertEquals(reported, reports(File(held, "state.json").readText()).size)

                // The next report, to the server back, spends the quota: its reply's quotas show the dashboard's
                // out-of-quota bar, and Report is refused, from the dashboard's button and the side menu's entry.
                sendReport(main, app, "3") { File(held, "state.json").readText() }
                waitFor("the out-of-quota bar", 30) { main.findViewById<View>(R.id.dashboardOutOfQuota).visibility == View.VISIBLE }
                val button = descendants(fragmentOn<DashboardV2Fragment>(main)!!.requireView())
                    .first { it.id == R.id.dashboardButtonText && (it as TextView).text.toString() == "Report" }
                assertFalse("the dashboard's Report button enabled", clickableAncestor(button).isEnabled)
                val entries = main.findViewById<NavigationView>(R.id.nav_view).findViewById<ListView>(R.id.nav_view_list)
                val report = (0 until entries.adapter.count).map { entries.adapter.getView(it, null, entries) }
                    .indexOfFirst { it.findViewById<TextView>(R.id.nav_menu_row_text).text.toString() == main.getString(R.string.report) }
                entries.performItemClick(entries.adapter.getView(report, null, entries), report, entries.adapter.getItemId(report))
                ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
                assertTrue("the side menu's Report refused", main.supportFragmentManager.fragments.none { it is ReporterFragment })
            } finally {
                back.destroy()
                held.deleteRecursively()
            }
        } finally {
            if (serverUp) standIn.close()
        }
    }

    /** Sends a report from the reporter's send control: stored once (in [state]) with its kind, place and form. */
    private fun sendReport(main: MainActivity, app: Application, injured: String, state: () -> String) {
        val stored = send(main, fillReport(main, app, injured), state)
        assertEquals(21, stored["Details"].asJsonObject["MissionKindId"].asInt)
        assertEquals(701, stored["Details"].asJsonObject["POIId"].asInt)
        assertTrue(stored["DynamicFieldsSection"].asJsonObject["DynamicFields"].asJsonArray
            .any { it.asJsonObject["ID"].asInt == 3101 && it.asJsonObject["Value"].asString == injured })
    }

    /** Sends the report from the reporter's send control [control]: stored once (in [state]), which it returns; the sent dialog's done closes the reporter. */
    private fun send(main: MainActivity, control: View, state: () -> String): JsonObject {
        val sent = reports(state()).size
        control.performClick()
        waitFor("the report stored", 60) { reports(state()).size == sent + 1 }
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals("stored once", sent + 1, reports(state()).size)
        waitFor("the sent dialog", 30) { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<View>(R.id.doneView) != null } == true }
        // Its done button, as the user taps it: the "OK, I'm done" text.
        clickableAncestor(viewWithText(ShadowDialog.getLatestDialog().window!!.decorView, main.getString(R.string.okImDone).substringBefore('\''))!!).performClick()
        waitFor("the reporter closed", 30) { main.supportFragmentManager.fragments.none { it is ReporterFragment } }
        return reports(state()).last()
    }

    /** Opens the reporter on the kind with a required field (openForm), fills that field; returns the send control, enabled. */
    private fun fillReport(main: MainActivity, app: Application, injured: String): View {
        val reporter = openForm(main, app, 21)
        val root = reporter.requireView()
        val send = root.findViewById<TextView>(R.id.sendReportTextView)
        var field: EditText? = null
        waitFor("the kind's form", 60) {
            val formView = reporter.childFragmentManager.fragments.filterIsInstance<ReporterFormFragment>().firstOrNull()?.view
            field = formView?.let { descendants(it).filterIsInstance<EditText>().firstOrNull() }
            field != null
        }
        assertFalse("a required field is empty: the report can't be sent", send.isEnabled)
        // The field keeps its text when it loses focus: its own focus listener, called as the window calls it.
        val focus = field!!.onFocusChangeListener
        focus.onFocusChange(field, true)
        field!!.setText(injured)
        focus.onFocusChange(field, false)
        waitFor("the send control enabled", 30) { send.isEnabled }

        return send
    }

    /**
     * A kind whose form has one field of each type: the form lays out each field as the list scrolls to it; the
     * barcode field's scan, not matching the label it is checked against, opens the scan dialog, whose scan again
     * fills the field. The reporter's bottom bar reads Next and Send and shows its pictures. A finger on the picture
     * field's camera, and then on its change-image's camera, opens the app's camera: each shutter's photo is shown in
     * the field and uploaded, the action bar back; the report is stored with the second photo.
     */
    private fun formWithEachFieldType(main: MainActivity, app: Application, standIn: ResponderStandIn) {
        val reporter = openForm(main, app, 23)
        val root = reporter.requireView()
        assertEquals(main.getString(R.string.next), root.findViewById<TextView>(R.id.nextTextView).text.toString())
        assertEquals(main.getString(R.string.send), root.findViewById<TextView>(R.id.sendReportTextView).text.toString())
        listOf(R.id.prevImageView, R.id.reporterCallImageView, R.id.reporterStartLiveStreamImageView, R.id.reporterStopLiveStreamImageView)
            .forEach { assertNotNull(root.findViewById<ImageView>(it).drawable) }
        var rows: RecyclerView? = null
        waitFor("the form's fields", 60) {
            rows = reporter.childFragmentManager.fragments.filterIsInstance<ReporterFormFragment>().firstOrNull()?.view
                ?.findViewById<RecyclerView>(R.id.dynamicRecordsRecyclerView)?.takeIf { it.adapter?.itemCount == 13 }
            rows != null
        }
        for (i in 0 until 13) {
            rows!!.scrollToPosition(i)
            waitFor("field $i laid out", 10) { rows!!.findViewHolderForAdapterPosition(i) != null }
        }
        val barcode = { rows!!.findViewHolderForAdapterPosition(12)!!.itemView }
        val scan = { code: String ->
            var request: Intent? = null
            waitFor("the scanner", 30) {
                request = generateSequence { shadowOf(main).nextStartedActivityForResult?.intent }.firstOrNull { it.action == Intents.Scan.ACTION }
                request != null
            }
            shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, code))
        }
        barcode().findViewById<View>(R.id.dynamicFieldContainer).performClick()
        scan("H-99")
        waitFor("the scan dialog", 30) { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<View>(R.id.scanAgainButton) != null } == true }
        val dialog = ShadowDialog.getLatestDialog()
        listOf(R.id.scanCloseImageView, R.id.scanXCloseImageView).forEach { assertNotNull(dialog.findViewById<ImageView>(it).drawable) }
        dialog.findViewById<View>(R.id.scanAgainButton).performClick()
        scan("Hydrant H-17")
        waitFor("the scanned code in the field", 30) {
            barcode().findViewById<TextView>(R.id.dynamicFieldValueTextView).text.toString() == "Hydrant H-17"
        }
        val photo = { rows!!.findViewHolderForAdapterPosition(11)!!.itemView }
        val files = { JsonParser.parseString(standIn.state()).asJsonObject.getAsJsonArray("Files")?.size() ?: 0 }
        val uploaded = files()
        for (n in 1..2) {
            // A finger on the field's control, scrolled into sight as the user scrolls the form to it.
            val fingerOn = { id: Int -> photo().findViewById<View>(id).let { it.requestRectangleOnScreen(Rect(0, 0, it.width, it.height), true); tap(main, it) } }
            if (n == 1) fingerOn(R.id.dynamicFieldCamera) else {
                fingerOn(R.id.dynamicFieldChangeImageTextView)
                ShadowDialog.getLatestDialog().findViewById<View>(R.id.changeCameraContainer).performClick()
            }
            waitFor("the camera", 30) { fragmentOn<CameraFragment>(main)?.view != null }
            tap(main, fragmentOn<CameraFragment>(main)!!.requireView().findViewById(R.id.miniCameraCapture))
            waitFor("photo $n shown in the field and uploaded", 30) {
                val preview = photo().findViewById<ImageView>(R.id.imageViewPreview)
                val green = (preview.drawable as? BitmapDrawable)?.bitmap?.let { Color.valueOf(it.getPixel(it.width / 2, it.height / 2)).green() > 0.8f }
                // The device's camera takes a green picture.
                fragmentOn<CameraFragment>(main) == null && preview.isShown && green == true && files() == uploaded + n
            }
            assertTrue("the action bar back after the camera", main.supportActionBar!!.isShowing)
        }
        val second = JsonParser.parseString(standIn.state()).asJsonObject.getAsJsonArray("Files").last().asJsonObject["Path"].asString
        val stored = send(main, root.findViewById(R.id.sendReportTextView)) { standIn.state() }
        assertTrue(second, stored["DynamicFieldsSection"].asJsonObject["DynamicFields"].asJsonArray
            .any { it.asJsonObject["ID"].asInt == 3412 && it.asJsonObject["Value"].asString.contains(second.substringBeforeLast('.')) })
    }

    /**
     * Opens the reporter from the dashboard, picks the kind [kindId], takes the device's position as the map's centre
     * button asks for it (Robolectric's device has no Play services, so the map never calls back), and goes on to the
     * kind's form; returns the reporter.
     */
    internal fun openForm(main: MainActivity, app: Application, kindId: Long): ReporterFragment {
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
            kinds = descendants(root).filterIsInstance<ListView>().firstOrNull { it.id == R.id.incidentTypeListView && it.adapter.count >= 2 }
            kinds != null
        }
        val kind = (0 until kinds!!.adapter.count).first { kinds!!.adapter.getItemId(it) == kindId }
        kinds!!.performItemClick(null, kind, kindId)
        root.findViewById<View>(R.id.nextTextView).performClick()

        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        var place: LiveData<Resource<AddressResult>>? = null
        waitFor("the place at the device's position", 60) {
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 32.0855; longitude = 34.7820; accuracy = 8f; time = System.currentTimeMillis() })
            val result = place?.value
            if (place == null || result != null && result.status != Resource.Status.LOADING) {
                result?.data?.let { if (result.status == Resource.Status.SUCCESS) viewModel.currentAddress = it }
                if (!viewModel.isCurrentAddressComplete()) place = viewModel.fetchLocation(null).also { it.observe(reporter!!.viewLifecycleOwner) {} }
            }
            viewModel.isCurrentAddressComplete()
        }
        assertEquals("Riverside station", viewModel.currentAddress.name)
        root.findViewById<View>(R.id.nextTextView).performClick()
        return reporter!!
    }

    private fun reports(state: String) =
        (JsonParser.parseString(state).asJsonObject.getAsJsonArray("Incidents")?.map { it.asJsonObject } ?: emptyList<JsonObject>())
            .filter { it["IsSos"]?.asBoolean != true && it.has("DynamicFieldsSection") }

    /** The responder stand-in started again on [httpsPort] with the data it held ([data]), its certificate trusted again. */
    private fun restart(httpsPort: Int, data: File): Process {
        val log = File(data, "server.log")
        val process = ProcessBuilder(File("stubs/responder-server/run.sh").absolutePath, "--port", freePort().toString(),
            "--https-port", httpsPort.toString(), "--data", data.path).redirectErrorStream(true).redirectOutput(log).start()
        waitFor("the responder stand-in back", 90) { log.readText().contains("https://") }
        trust(File(data, "tls-cert.pem"))
        return process
    }

    /** A dashboard button, as the dashboard hands it to the main screen. */
    private fun open(main: MainActivity, key: HubKeys) {
        main.onFragmentInteraction(main.supportFragmentManager.fragments.first(), "SelectDashItem", bundleOf(HubKeys::class.java.name to key.name))
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    }


    private fun Bundle.deepString(): String = keySet().joinToString { key ->
        when (val value = get(key)) {
            is Bundle -> value.deepString()
            else -> "$key=$value"
        }
    }
}
