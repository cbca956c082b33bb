package start

import android.app.Activity
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import alert.sound.AlertSoundManager
import app.date.DateUtils
import java.io.File
import java.util.Base64
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.SearchView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonParser
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.asset.newlog.presentation.NewLogViewModel
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.AssetLookupAddAssetFragment
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.AssetLookupFrameworkFragment
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.AssetLookupSearchFragment
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.menu.AssetLookupReportFragment
import com.calvelia.nfresponder.apis.ui.screens.camera_subapp.CameraFragment
import com.calvelia.nfresponder.apis.ui.screens.dashboard.DashboardV2Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import androidx.test.core.app.ApplicationProvider
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupListItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.util.SearchInterface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/**
 * From the app's start, the responder opens the asset lookup from the dashboard's Assets button, searches for a
 * seed asset (found) and for a missing name (none), opens the asset's tabs, and saves a report on it, which the
 * responder stand-in stores; the main screen stays. Found again by the search button's free search, the asset's log tab
 * titles the report with its text. The user's own activity log lists the report, and a scanned policy
 * code shows the user's contacts; the dashboard's Assets button opens the lookup again. From the lookup's image entry, a
 * picked picture is uploaded and its match opens the asset's details, whose menu opens the new log screen, where a log
 * entry is saved with the device's position; the details' log tab lists it and the report.
 */
@RunWith(RobolectricTestRunner::class)
class AssetLookupTest {

    @Test
    fun assetLookupFromTheDashboard() {
        ResponderStandIn().use { standIn ->
            val main = signInToMain(standIn)
            // The services the app starts at its start run as the system would run them (the location source among them).
            waitFor("services set up", 120) { startServices(main.application); AlertSoundManager.getOrCreateInstance().alertConfig != null }
            ShadowChoreographer.setPaused(true)

            // The dashboard's Assets button opens the lookup.
            waitFor("the dashboard's Assets button", 60) { viewWithText(main.window.decorView, "Assets") != null }
            clickableAncestor(viewWithText(main.window.decorView, "Assets")!!).performClick()
            waitFor("the asset lookup", 30) { fragmentOn<AssetLookupSearchFragment>(main) != null }
            val search = fragmentOn<AssetLookupSearchFragment>(main)!!.requireView()
            val results = search.findViewById<ListView>(R.id.assetLookupSearchList)

            // A search for a seed asset finds it; one for a missing name finds none.
            val query = search.findViewById<SearchView>(R.id.assetLookupDetailsSearchView)
            query.setQuery("hydrant", false)
            waitFor("the search result", 30) { results.adapter.count == 1 && standIn.logged("GET \\S*/assets/search/json/1001/1001\\S*text=hydrant\\S* -> 200") }
            query.setQuery("nothing-by-this-name", false)
            waitFor("the empty search", 30) { standIn.logged("GET \\S*/assets/search/json/1001/1001\\S*text=nothing-by-this-name\\S* -> 200") }
            waitFor("no results", 10) { results.adapter.count == 0 }
            query.setQuery("hydrant", false)
            waitFor("the search result again", 30) { results.adapter.count == 1 }
            // Its add and search buttons show what they do.
            assertShows(search, R.id.assetLookupSearchAddButton, R.string.assetLookupNewAsset)
            assertShows(search, R.id.assetLookupSearchButton, R.string.search)

            // The add button opens the add screen for a person, with its captioned fields; Cancel closes it.
            val addPerson = openAddScreen(main, search, 0)
            assertEquals(listOf("First name", "Last name", "Phone", "Comment", "Alias"), captions(addPerson))
            addPerson.findViewById<View>(R.id.assetLookupAddCancelButton).performClick()
            waitFor("the add screen closed", 10) { fragmentOn<AssetLookupAddAssetFragment>(main) == null }
            // For an object, its type list holds the organisation's asset types; Save closes it, and the search runs again.
            val addObject = openAddScreen(main, search, 1)
            val types = addObject.findViewById<Spinner>(R.id.assetLookupAddSpinnerData)
            waitFor("the asset types", 30) { types.adapter?.count == 1 }
            assertEquals(true, viewWithText(types.adapter.getView(0, null, types), "Hydrant", false) != null)
            assertEquals(listOf("Asset type", "Name", "Alias", "URL", "VOD URL", "Live URL", "Phone", "Email", "Location"), captions(addObject))
            val searches = { Regex("GET \\S*/assets/search/\\S*text=hydrant").findAll(standIn.log.readText()).count() }
            val searched = searches()
            addObject.findViewById<View>(R.id.assetLookupAddSaveButton).performClick()
            waitFor("the add screen saved", 30) { fragmentOn<AssetLookupAddAssetFragment>(main) == null && searches() > searched }
            waitFor("the search result after adding", 30) { results.adapter.count == 1 }

            // The asset opens on its details tab, which shows its details once loaded (the name above the tabs, "Hydrant 42
            // Mill Road", shows before them; the report reads the details the tab loaded); its log tab shows its logged actions.
            results.performItemClick(results.adapter.getView(0, null, results), 0, 0)
            waitFor("the asset's tabs", 30) { fragmentOn<AssetLookupFrameworkFragment>(main)?.view != null }
            val asset = fragmentOn<AssetLookupFrameworkFragment>(main)!!.requireView()
            waitFor("the asset's details", 30) { viewWithText(asset, "Check pressure monthly") != null }
            asset.findViewById<View>(R.id.assetLookupTabLog).performClick()
            waitFor("the asset's log", 30) { viewWithText(asset, "Inspected") != null }

            // Its forms tab shows the form of the asset's template; a value typed there is stored for the asset.
            asset.findViewById<View>(R.id.assetLookupTabForms).performClick()
            var formField: EditText? = null
            waitFor("the asset's form", 30) {
                formField = descendants(asset).filterIsInstance<TextInputLayout>().firstOrNull { it.isShown && it.hint?.toString() == "Last pressure (bar)" }?.editText
                formField != null && standIn.logged("GET \\S*/DynamicFields/Query/json/1001\\S*TemplateId=33\\S* -> 200")
            }
            // The field hands its text on when it loses focus: its own focus listener, called as the window calls it.
            val focus = formField!!.onFocusChangeListener
            focus.onFocusChange(formField, true)
            formField!!.setText("6.5")
            focus.onFocusChange(formField, false)
            // Leaving the tab while the value is still being saved asks first; leaving goes on to the relations tab.
            asset.findViewById<View>(R.id.assetLookupTabRelations).performClick()
            val leave = ShadowDialog.getLatestDialog()
            assertEquals(true, leave.isShowing)
            assertReadsAsText(main, R.string.leaveFormWhileLoadingTitle, leave.findViewById<TextView>(R.id.errorTitleTextView).text)
            assertReadsAsText(main, R.string.leaveFormWhileLoadingBody, leave.findViewById<TextView>(R.id.errorBodyTextView).text)
            leave.findViewById<View>(R.id.yesTextView).performClick()
            waitFor("the form's value stored", 30) {
                JsonParser.parseString(standIn.state()).asJsonObject.getAsJsonArray("DynamicFieldValues")?.any { f ->
                    val form = f.asJsonObject
                    form["ObjectId"].asLong == 7001L && form["TemplateId"].asInt == 33 &&
                        form.getAsJsonArray("DynamicFields").any { it.asJsonObject["Id"].asInt == 3301 && it.asJsonObject["Value"]?.asString == "6.5" }
                } == true
            }

            // Its relations tab lists the items related to it.
            waitFor("the asset's relations", 30) { viewWithText(asset, "Dana Keeper, water board") != null }
            assertEquals(true, descendants(asset).any { it.id == R.id.assetLookupRelationLineData && (it as TextView).text.toString() == "Water board" && it.isShown })

            // Back on its forms tab, a new value is saved, and the field's retry link, under its error line, reads as one.
            asset.findViewById<View>(R.id.assetLookupTabForms).performClick()
            var pressureField: EditText? = null
            waitFor("the asset's form again", 30) {
                pressureField = descendants(asset).filterIsInstance<TextInputLayout>().firstOrNull { it.isShown && it.hint?.toString() == "Last pressure (bar)" }?.editText
                pressureField != null
            }
            val box = generateSequence(pressureField as View) { it.parent as? View }.first { it.findViewById<View>(R.id.dynamicFieldErrorContainer) != null }
            pressureField!!.onFocusChangeListener.onFocusChange(pressureField, true)
            pressureField!!.setText("6.8")
            pressureField!!.onFocusChangeListener.onFocusChange(pressureField, false)
            waitFor("the new value saved", 30) { box.isEnabled && standIn.state().contains("6.8") }
            assertEquals(main.getString(R.string.fieldUploadAgain), box.findViewById<TextView>(R.id.dynamicFieldTryAgainTextView).text.toString())

            // A report on the asset, from its menu (which shows what it is), is saved and stored.
            assertShows(asset, R.id.assetLookupMenuButton, R.string.assetLookupMenuButtonDescription)
            asset.findViewById<View>(R.id.assetLookupMenuButton).performClick()
            val opened = System.currentTimeMillis()
            viewWithText(asset, main.getString(R.string.assetLookupLogAsset))!!.performClick()
            waitFor("the report screen", 30) { fragmentOn<AssetLookupReportFragment>(main)?.view?.findViewById<View>(R.id.assetLookupReportSaveButton)?.hasOnClickListeners() == true }
            val report = fragmentOn<AssetLookupReportFragment>(main)!!.requireView()
            assertShows(report, R.id.assetLookupReportSaveButton, R.string.save)
            report.findViewById<EditText>(R.id.assetLookupReportDescription).setText("Cap missing")
            report.findViewById<View>(R.id.assetLookupReportSaveButton).performClick()
            waitFor("the stored report", 30) { standIn.logged("POST \\S*/IncidentContactPersons/SetAction/json/1001/1001 -> 200") }
            assertEquals(true, standIn.state().contains("\"Comments\": \"Cap missing\""))
            // The stand-in dates it as a server does, which the app's log reads (DateUtils) as the time the report was made.
            val made = System.currentTimeMillis()
            val action = JsonParser.parseString(Regex("\\{[^{}]*\"Comments\": \"Cap missing\"[^{}]*\\}").find(standIn.state())!!.value).asJsonObject
            val dated = DateUtils.parseIsoToMillis(action["ActionTime"].asString)
            assertEquals("${action["ActionTime"]} read as $dated, made ${opened}..$made", true, dated in opened - 60_000..made)

            // The report screen closes; the main screen stays.
            waitFor("the report screen closed", 30) { fragmentOn<AssetLookupReportFragment>(main) == null }
            assertFalse("the main screen finishing", main.isFinishing)
            fragmentOn<AssetLookupFrameworkFragment>(main)!!.parentFragmentManager.popBackStack()
            waitFor("the lookup's search", 10) { fragmentOn<AssetLookupFrameworkFragment>(main) == null }
            // The search button searches the typed text freely (the external source): the asset found anew and opened,
            // its log tab titles the report with its text.
            val listed = results.adapter.getItem(0)
            search.findViewById<View>(R.id.assetLookupSearchButton).performClick()
            waitFor("the free search's result", 30) {
                standIn.logged("GET \\S*/assets/search/json/1001/1001\\S*text=hydrant\\S*bitwiseAssetSearchSource=4\\S* -> 200") &&
                    results.adapter.count == 1 && results.adapter.getItem(0) !== listed
            }
            results.performItemClick(results.adapter.getView(0, null, results), 0, 0)
            waitFor("the asset's tabs again", 30) { fragmentOn<AssetLookupFrameworkFragment>(main)?.view != null }
            val again = fragmentOn<AssetLookupFrameworkFragment>(main)!!.requireView()
            again.findViewById<View>(R.id.assetLookupTabLog).performClick()
            waitFor("the report titled in the asset's log", 30) {
                descendants(again).any { it.id == R.id.assetLookupLogTextTitle && it.isShown && (it as TextView).text.toString() == "Cap missing" }
            }
            fragmentOn<AssetLookupFrameworkFragment>(main)!!.parentFragmentManager.popBackStack()
            waitFor("the lookup's search again", 10) { fragmentOn<AssetLookupFrameworkFragment>(main) == null }

            // Found by name there, the responder's own activity log lists the report as an activity of the user's.
            query.setQuery("Robin", false)
            waitFor("the user found", 30) { results.adapter.count == 1 && viewWithText(results.adapter.getView(0, null, results), "Robin", false) != null }
            results.performItemClick(results.adapter.getView(0, null, results), 0, 0)
            waitFor("the user's tabs", 30) { fragmentOn<AssetLookupFrameworkFragment>(main)?.view != null }
            val person = fragmentOn<AssetLookupFrameworkFragment>(main)!!.requireView()
            person.findViewById<View>(R.id.assetLookupTabLog).performClick()
            waitFor("the user's log", 30) { viewWithText(person, main.getString(R.string.userLogEventUserActivityType, "Cap missing")) != null }
            fragmentOn<AssetLookupFrameworkFragment>(main)!!.parentFragmentManager.popBackStack()

            // The search cleared, the lookup shows its entries: a user's policy code scanned there opens the user's policy,
            // with the user's primary contacts.
            query.setQuery("", false)
            waitFor("the lookup's scan entry", 30) { clickText(main.getString(R.string.tv_qr_scanner)) }
            var scan: Intent? = null
            waitFor("the code scanner", 30) {
                while (scan == null) scan = (shadowOf(main).nextStartedActivityForResult ?: break).intent.takeIf { it.action == "com.google.zxing.client.android.SCAN" }
                scan != null
            }
            shadowOf(main).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "D1_1001_5001_policy-field_0"))
            // The scanner has answered: it is no screen to follow.
            shadowOf(main).clearNextStartedActivities()
            waitFor("the user's policy", 30) {
                fragmentOn<AssetLookupFrameworkFragment>(main)?.view?.let { viewWithText(it, "robin.hale@riverside.invalid") != null && viewWithText(it, "5550100") != null } == true
            }
            // The policy's captions say what each line is.
            val policy = fragmentOn<AssetLookupFrameworkFragment>(main)!!.requireView()
            assertEquals(listOf("Email", "Location", "Phone", "Status", "User policy"), listOf(R.id.assetLookupUserDetailsEmailCaption, R.id.assetLookupUserDetailsLocationCaption,
                R.id.assetLookupUserDetailsPhoneCaption, R.id.assetLookupUserDetailsStatusCaption, R.id.assetLookupUserDetailsUserPolicyCaption).map { policy.findViewById<TextView>(it).text.toString() })
            // Its "User policy" line reads the name of the user's policy.
            assertEquals("Field responder", policy.findViewById<TextView>(R.id.assetLookupUserDetailsUserPolicyNameText).text.toString())
            // The policy page is opaque: the lookup's entries below it do not show through.
            assertEquals(PixelFormat.OPAQUE, policy.background?.opacity)
            // Closed, the policy takes the lookup with it; the dashboard's Assets button opens the lookup anew.
            fragmentOn<AssetLookupFrameworkFragment>(main)!!.parentFragmentManager.popBackStack()
            waitFor("the dashboard", 10) { fragmentOn<AssetLookupSearchFragment>(main) == null }
            clickableAncestor(viewWithText(fragmentOn<DashboardV2Fragment>(main)!!.requireView(), "Assets")!!).performClick()
            waitFor("the lookup opened anew", 30) { fragmentOn<AssetLookupSearchFragment>(main) != null }

            // Image lookup: a picked picture of the asset is uploaded, and its match opens the asset's details.
            waitFor("the lookup's entries", 30) { clickText("Person look up") }
            val lookup = follow(main)
            waitFor("the image lookup's dialog", 30) { composeNodes().any { text(it).startsWith("Pick a clear picture") } }
            clickText("Pick image")
            // Robolectric lists every activity started so far as started for a result: the picker is the one asking for content.
            var picker: Intent? = null
            waitFor("the image picker", 30) {
                while (picker == null) picker = (shadowOf(lookup).nextStartedActivityForResult ?: break).intent.takeIf { it.action == Intent.ACTION_GET_CONTENT }
                picker != null
            }
            val picked = File(standIn.data, "hydrant.png").apply { writeBytes(Base64.getDecoder().decode(HYDRANT_PICTURE)) }
            shadowOf(lookup).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            waitFor("the image's match", 30) { standIn.logged("GET \\S*/assets/search/json/1001/1001\\S*bitwiseAssetSearchSource=4\\S* -> 200") && clickText("Hydrant 42 Mill Road") }
            assertEquals(true, standIn.logged("POST \\S*/Files/UploadFile/json/1001/1001 -> 200"))
            val details = follow(lookup)
            waitFor("the asset's details screen", 30) { composeNodes().any { text(it).contains("Hydrant 42 Mill Road") } }

            // Its menu opens the new log screen.
            var waited = 0
            waitFor("the asset's menu", 30) { menuPopup() != null || (waited++ % 5 == 0 && tapMenuIcon(details) && false) }
            // Its two entries are labelled; the log entry opens the new log screen.
            waitFor("the menu's log entry", 30) {
                composeNodes().any { text(it) == details.getString(R.string.assetLookupNewIncident) } && clickText(details.getString(R.string.assetLookupLogAsset))
            }
            waitFor("the new log screen", 30) { shadowOf(details).peekNextStartedActivity() != null }
            val newLog = follow(details)

            // A log entry written there is saved with the device's position, which reaches the app as a fix a second.
            var field: SemanticsNode? = null
            waitFor("the log's text field", 30) { field = screenNodes(newLog).firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null }; field != null }
            // Its placeholder says what to write.
            assertReadsAsText(newLog, R.string.new_log_message_placeholder, screenNodes(newLog).map(::text).first { it == newLog.getString(R.string.new_log_message_placeholder) })
            field!!.config[SemanticsActions.SetText].action?.invoke(AnnotatedString("Hinge rusted"))
            val store = (newLog as ComponentActivity).viewModelStore
            waitFor("the typed log", 10) { store.keys().any { (store.get(it) as? NewLogViewModel)?.state?.value?.uiState?.logComment == "Hinge rusted" } }
            val save = screenNodes(newLog).first { text(it) == newLog.getString(R.string.save_button) }
            generateSequence(save) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action?.invoke()
            val locations = shadowOf(newLog.getSystemService(LocationManager::class.java))
            val stored = Regex("\\{(?=[^{}]*\"Latitude\": 52\\.2053)(?=[^{}]*\"Longtitude\": 0\\.1218)[^{}]*\"Comments\": \"Hinge rusted\"[^{}]*\\}")
            var polls = 0
            waitFor("the log entry stored with the position", 60) {
                if (polls++ % 5 == 0) locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = 52.2053; longitude = 0.1218; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
                stored.containsMatchIn(standIn.state())
            }
            // Stored with the fix's age (a fix comes every few seconds), not the device's uptime.
            val age = JsonParser.parseString(stored.find(standIn.state())!!.value).asJsonObject["AgeInSeconds"].asLong
            assertEquals("the fix's age, $age s", true, age in 0..10)
            waitFor("the new log screen closed", 10) { newLog.isFinishing }

            // The asset's log tab lists the seed's log, the new log and the report.
            val logTab = screenNodes(details).first { text(it) == details.getString(R.string.person_lookup_asset_details_tab_log) }
            generateSequence(logTab) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action?.invoke()
            waitFor("the asset's log entries", 30) { screenNodes(details).map(::text).containsAll(listOf("Valve serviced", "Hinge rusted", "Cap missing")) }
        }
    }

    /** The image button [id] under [view] shows a picture, and says what it does. */
    private fun assertShows(view: View, id: Int, what: Int) {
        val button = view.findViewById<ImageView>(id)
        assertEquals(view.resources.getResourceEntryName(id), true, button.isShown && (button.drawable?.intrinsicWidth ?: 0) > 0)
        assertEquals(view.context.getString(what), button.contentDescription)
    }

    /** The lookup's add screen, opened from [search]'s add button for the kind listed [which] in its dialog. */
    private fun openAddScreen(main: androidx.fragment.app.FragmentActivity, search: View, which: Int): View {
        search.findViewById<View>(R.id.assetLookupSearchAddButton).performClick()
        val kinds = (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView
        kinds.performItemClick(kinds.adapter.getView(which, null, kinds), which, 0)
        waitFor("the add screen", 30) { fragmentOn<AssetLookupAddAssetFragment>(main)?.view != null }
        val screen = fragmentOn<AssetLookupAddAssetFragment>(main)!!.requireView()
        // Its picture field, last, shows what it takes.
        assertShows(screen, R.id.assetLookupAddAssetImage, R.string.assetLookupAddTakePicture)
        return screen
    }

    /** The captions of [screen]'s fields, in order. */
    private fun captions(screen: View) = descendants(screen)
        .filter { (it.id == R.id.assetLookupAddLineCaption || it.id == R.id.assetLookupAddSpinnerCaption) && it.isShown }.map { (it as TextView).text.toString() }.toList()

    /** The semantics nodes of every Compose window on screen (activities, dialogs, pop-ups), the newest window first. */
    private fun composeNodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun collect(n: SemanticsNode) { out += n; n.children.forEach(::collect) }
        fun walk(v: View) {
            // Robolectric draws no frames, and Compose lays out what changed when it draws: lay it out here, as a
            // frame would (a lazy list composes its rows only then).
            if (v is ViewRootForTest) { v.measureAndLayoutForTest(); collect(v.semanticsOwner.unmergedRootSemanticsNode) }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").reversed().forEach(::walk)
        return out
    }

    private fun text(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text } ?: ""

    /** Clicks the clickable node around the first node showing [text]. */
    private fun clickText(text: String): Boolean {
        var n: SemanticsNode? = composeNodes().firstOrNull { text(it) == text } ?: return false
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        return n?.config?.get(SemanticsActions.OnClick)?.action?.invoke() == true
    }

    private fun composeViewIn(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeViewIn(g.getChildAt(it)) } }

    /** Presses the menu icon at the end of the asset details screen's name row (a press gesture, with no semantics of its own). */
    private fun tapMenuIcon(screen: Activity): Boolean {
        val root = composeViewIn(screen.window.decorView) ?: return false
        val nodes = screenNodes(screen)
        val name = nodes.firstOrNull { text(it) == "Hydrant 42 Mill Road" } ?: return false
        val sub = nodes.firstOrNull { text(it) == screen.getString(R.string.person_lookup_person) } ?: return false
        val view = root.view
        val x = view.width - view.resources.displayMetrics.density * (24 + 16)
        val y = (name.boundsInRoot.top + sub.boundsInRoot.bottom) / 2
        val t = android.os.SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        return true
    }

    /** The newest pop-up window's Compose view (the asset's drop-down menu). */
    private fun menuPopup(): ViewRootForTest? = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
        .lastOrNull { it.javaClass.simpleName == "PopupLayout" }?.let(::composeViewIn)
}

/**
 * From the app's start, the responder opens the lookup's add screen for a person from the dashboard's Assets button:
 * its picture field opens the app's camera, and the photo taken there is saved and shown in the field (a class of its
 * own: each test class starts the app once). Drawn as a device draws, so that the camera's JPEG decodes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AssetLookupPhotoTest {

    @Test
    fun photoOfANewAsset() {
        ResponderStandIn().use { standIn ->
            val main = signInToMain(standIn)
            waitFor("services set up", 120) { startServices(main.application); AlertSoundManager.getOrCreateInstance().alertConfig != null }
            ShadowChoreographer.setPaused(true)
            waitFor("the dashboard's Assets button", 60) { viewWithText(main.window.decorView, "Assets") != null }
            clickableAncestor(viewWithText(main.window.decorView, "Assets")!!).performClick()
            waitFor("the asset lookup", 30) { fragmentOn<AssetLookupSearchFragment>(main) != null }
            // The add screen's picture field opens the camera; the photo taken there is saved and shown in the field.
            fragmentOn<AssetLookupSearchFragment>(main)!!.requireView().findViewById<View>(R.id.assetLookupSearchAddButton).performClick()
            val kinds = (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView
            kinds.performItemClick(kinds.adapter.getView(0, null, kinds), 0, 0)
            waitFor("the add screen", 30) { fragmentOn<AssetLookupAddAssetFragment>(main)?.view != null }
            val add = fragmentOn<AssetLookupAddAssetFragment>(main)!!.requireView()
            clickableAncestor(add.findViewById(R.id.assetLookupAddAssetImage)).performClick()
            waitFor("the camera", 30) { fragmentOn<CameraFragment>(main)?.view != null }
            tap(main, fragmentOn<CameraFragment>(main)!!.requireView().findViewById(R.id.miniCameraCapture))
            waitFor("the photo shown", 30) { fragmentOn<CameraFragment>(main) == null && add.findViewById<ImageView>(R.id.assetLookupAddAssetImage).drawable is BitmapDrawable }
        }
    }
}

/**
 * A search that found more assets than its first page holds: a loaded row near the end of that page opens as itself,
 * while the next page is still being fetched.
 */
@RunWith(RobolectricTestRunner::class)
class AssetLookupPagedResultsTest {

    @Test
    fun loadedRowBeforeAnUnloadedPage() {
        com.squareup.picasso.Picasso.setSingletonInstance(com.squareup.picasso.Picasso.Builder(ApplicationProvider.getApplicationContext()).build())
        val requested = ArrayList<IntRange>()
        val adapterClass = Class.forName(AssetLookupSearchFragment::class.java.name + "\$Adapter")
        val adapter = adapterClass.declaredConstructors.single().apply { isAccessible = true }
            .newInstance(android.view.LayoutInflater.from(ApplicationProvider.getApplicationContext()), { range: IntRange, _: Any -> requested.add(range); Unit })
            as android.widget.BaseAdapter
        val page = (0 until 30).map { AssetLookupListItem(displayName = "Asset $it") }
        adapterClass.getMethod("showResults", String::class.java, SearchInterface.SearchResults::class.java)
            .apply { isAccessible = true }.invoke(adapter, "asset", SearchInterface.SearchResults(results = page, totalResults = 40))

        assertSame(page[25], adapter.getItem(25))
        assertEquals(listOf(30..39), requested)
    }
}

/** The seed asset's picture (stubs/responder-server/seed.json), as the user's gallery holds it. */
private const val HYDRANT_PICTURE = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
