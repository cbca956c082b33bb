package start

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Parcel
import android.os.Parcelable
import android.os.PowerManager
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.lifecycle.sequences.SequenceType
import androidx.test.core.app.ApplicationProvider
import app.location3.LocationPolicyHolder
import app.policy2.PolicyRepository
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.map.SupervisorMapFragment
import com.calvelia.nfresponder.apis.features.map.model.NProjection
import com.calvelia.nfresponder.apis.features.map.presentation.SupervisorMapViewModel
import com.calvelia.nfresponder.apis.features.policies.model.AppStatePolicy
import com.calvelia.nfresponder.apis.model.configuration.datastructs.LocationPolicyData
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments.FixedLocationAndReturnFragment
import com.google.android.gms.location.Geofence
import com.google.gson.JsonParser
import com.calvelia.nfresponder.apis.ui.screens.MainActivity
import com.calvelia.nfresponder.apis.ui.screens.navigators.Navigators
import com.calvelia.nfresponder.apis.ui.screens.navigators.ScreenNames
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import playservices.ShadowLocationServices
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.widget.Spinner
import android.widget.TextView
import com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments.ActiveLocationFragment
import com.google.android.material.tabs.TabLayout
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.TimeUnit

/**
 * From the app's start, signed in as the seed user `responder`: the app takes the organisation's location settings
 * from the responder stand-in and tracks at the organisation's routine rate (120 s, not its built-in 360 s), and the
 * location policy manager it holds carries that routine policy; power save arms the location watchdog's alarm, whose
 * firing sends a new reading; "Set location" shows its send button and stores the static location; the
 * geofences of the user's policy (two entry, one exit) are registered with Play services' stand-in, and an entry and
 * an exit, crossed as Play services reports them, are notified with the fence's name and send their alerts; the
 * supervisor map opens from the side menu's entry, its settings, filter and centre buttons shown, and loads the open incidents, the other users and the polygons
 * around the user from the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class LocationAndMapTest {

    @Test
    fun trackingAtTheOrgRateAndTheSupervisorMap() {
        ResponderStandIn().use { standIn ->
            val main = signInToMain(standIn)
            val app = main.application
            val locations = shadowOf(app.getSystemService(LocationManager::class.java))

            // 1. The organisation's location settings reach the app's policy store; tracking runs at the routine rate.
            waitFor("tracking at the organisation's routine rate", 120) {
                startServices(app)
                locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 32.0853; longitude = 34.7818; accuracy = 8f; time = System.currentTimeMillis() })
                ShadowLog.getLogs().any { it.msg?.contains("Location update initiated with rate: 120") == true } &&
                    !LifeCycleShell.getShell().isNotCompleted(SequenceType.SETUP)
            }
            assertTrue(standIn.logged("GET \\S*/Locations/GetOrgLocationSettings/json/1001/1001\\S* -> 200"))
            val routine = GlobalContext.get().get<PolicyRepository>().get()
            assertEquals(AppStatePolicy.Routine(120, com.calvelia.nfresponder.apis.features.policies.model.LocationAccuracy.Balanced), routine)
            // The location policy manager that the app holds (the Location tab asks it) carries that routine policy too.
            val held = LocationPolicyHolder.getOrCreateInstance().getManager()!!
            assertEquals(held.currentPolicy().toString(), LocationPolicyData.SettingType.ROUTINE, held.currentPolicy()?.settingType)
            assertTrue(held.currentPolicy().toString(), held.currentPolicy()!!.getRateSec() == 120.0 && !held.isTrackingDisabled())

            // Power save, as Android announces it (to receivers registered at run time only): the app arms the location
            // watchdog's alarm; fired after the device has a new fix (one no listener was told of), it asks for a reading
            // and sends it, which the stand-in stores.
            shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
            app.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
            ShadowLooper.idleMainLooper()
            val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
            val watchdog = alarms.scheduledAlarms.singleOrNull { shadowOf(it.operation).savedIntent.getStringExtra("tag") == "AlarmWatchDog" }
            assertTrue(alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent }.toString(), watchdog != null)
            locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 32.0931; longitude = 34.7702; accuracy = 8f; time = System.currentTimeMillis() })
            alarms.fireAlarm(watchdog!!)
            waitFor("the watchdog's reading stored", 30) { File(standIn.data, "locations.jsonl").let { it.exists() && it.readText().contains("32.0931") } }

            // 2. The user's policy gives two entry fences and an exit fence; the app registers each with Play services,
            // whose pending intent then reports a crossing to the app: the entry notified with the fence's name and
            // its alert sent, then the exit.
            val fences = listOf("policy-field_0_Entry_Riverside Station", "policy-field_1_Entry_North Gate", "policy-field_0_Exit_Riverside Station")
            waitFor("the fences' pending intents", 60) { fences.all { ShadowLocationServices.pendingIntentOf(it) != null } }
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            val alerts = { Regex("POST \\S*/Alerts/InsertPolygonAlert/json/1001/1001 -> 200").findAll(standIn.log.readText()).count() }
            for ((fence, transition, text) in listOf(Triple(fences[0], Geofence.GEOFENCE_TRANSITION_ENTER, "Entered the geo fence Riverside Station"),
                    Triple(fences[2], Geofence.GEOFENCE_TRANSITION_EXIT, "Left the geo fence Riverside Station"))) {
                val sent = alerts()
                cross(fence, transition)
                waitFor(text, 30) {
                    startServices(app)
                    notifications.allNotifications.any { n -> n.extras.keySet().any { n.extras.get(it)?.toString()?.contains(text) == true } }
                }
                waitFor("the geofence alert", 30) { alerts() == sent + 1 }
            }

            // Location, from the top bar: "Set location" shows its send button to a user whose policy tracks, and its tap
            // sets the static location, which the app reports to the stand-in.
            shadowOf(main).clickMenuItem(R.id.action_location)
            var block: View? = null
            waitFor("Set location", 60) { block = fragmentOn<FixedLocationAndReturnFragment>(main)?.view; block?.isShown == true }
            val send = block!!.findViewById<View>(R.id.curtainStaticLocationSendButton)
            waitFor("Set location's send button shown", 30) { send.visibility == View.VISIBLE && send.width > 0 && send.height > 0 }
            send.performClick()
            val screens = MusScreensModel.getInstance(main)
            waitFor("the static location stored", 60) {
                val user = JsonParser.parseString(standIn.state()).asJsonObject.getAsJsonArray("Users").map { it.asJsonObject }.first { it.get("UserId").asLong == 5001L }
                val fixed = screens.getFixedLocation()
                fixed != null && user.get("AvailabilityId").asInt == 3 && user.get("Latitude")?.asDouble == fixed.latitude
            }
            shadowOf(main).clickMenuItem(R.id.action_location)

            // An open incident near the user, reported by the dispatcher.
            val token = dispatcherToken(standIn.httpsPort)
            post(standIn.httpsPort, "Incident/Upsert", token,
                """{"AssignedID":"MAP-1","IncidentDetailsSection":{"IsSos":false,"IncidentDetailsData":{"Title":"Smoke reported","Latitude":32.0848,"Longtitude":34.7825}}}""")

            // 3. The supervisor map, as the side menu's "Map" entry opens it.
            val navigators = MainActivity::class.java.getDeclaredField("navigators").apply { isAccessible = true }.get(main) as Navigators
            navigators.goToScreen(ScreenNames.INCIDENTS_MAP)
            var fragment: SupervisorMapFragment? = null
            waitFor("the supervisor map", 30) {
                fragment = main.supportFragmentManager.fragments.filterIsInstance<SupervisorMapFragment>().firstOrNull()
                fragment?.view != null
            }
            val map = fragment!!
            // Its settings, filter and centre buttons show a picture and say what they do; settings and filter open their panels.
            for ((button, panel) in listOf(R.id.mapSettingsImageView to R.id.supervisorMapSettingsInclude,
                    R.id.mapFilterImageView to R.id.supervisorMapFiltersInclude, R.id.centerMapImageView to null)) {
                val image = map.requireView().findViewById<ImageView>(button)
                assertTrue((image.drawable?.intrinsicWidth ?: 0) > 0 && !image.contentDescription.isNullOrBlank())
                panel?.let { image.performClick(); assertEquals(View.VISIBLE, map.requireView().findViewById<View>(it).visibility) }
            }
            // The polygons filter, turned on from the filters panel's list.
            val filters = map.requireView().findViewById<ListView>(R.id.filtersListView)
            val polygonRow = (0 until filters.adapter.count).first { filters.adapter.getItem(it) == R.string.polygonFilter }
            filters.adapter.getView(polygonRow, null, filters).findViewById<CheckBox>(R.id.filterCheckbox).performClick()

            // Robolectric's device has no Play services, so no map is drawn: the area around the user is loaded as
            // the map's camera would ask for it.
            val model = ViewModelProvider(map)[SupervisorMapViewModel::class.java]
            val around = NProjection(32.10, 34.80, 32.07, 34.76)
            map.lifecycleScope.launch {
                model.loadMarkers(around)
                model.loadPolygons(around)
            }
            waitFor("the map's incidents, users and polygons", 60) {
                model.markers.value?.isSuccess == true && model.polygons.value?.isSuccess == true
            }
            val markers = model.markers.value!!.data.map { it.markerData.properties!!.clazz.itemType to it.markerData.properties!!.title }
            assertTrue(markers.toString(), markers.contains("incident" to "Smoke reported"))
            assertTrue(markers.toString(), markers.contains("user" to "Sam Ortega"))
            assertEquals(listOf(7001L), model.polygons.value!!.data.map { it.polygonFeature.id })
        }
    }

    /** A crossing of the fence [id], as Play services delivers it through the pending intent registered for the fence. */
    private fun cross(id: String, transition: Int) {
        val fence = Geofence.Builder().setRequestId(id).setCircularRegion(32.0855, 34.7820, 150f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build()
        val parcel = Parcel.obtain()
        (fence as Parcelable).writeToParcel(parcel, 0)
        val event = Intent()
            .putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(parcel.marshall()))
            .putExtra("com.google.android.location.intent.extra.triggering_location", Location(LocationManager.GPS_PROVIDER).apply { latitude = 32.0855; longitude = 34.7820 })
        parcel.recycle()
        ShadowLocationServices.pendingIntentOf(id)!!.send(ApplicationProvider.getApplicationContext(), 0, event)
    }

    private fun post(port: Int, route: String, token: String, json: String) {
        val c = URL("https://127.0.0.1:$port/api/en/$route/json/1001/1001").openConnection() as HttpsURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer $token")
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(json.toByteArray()) }
        assertEquals(200, c.responseCode)
    }
}

/** The curtain by finger from the app's start (a class of its own: each test class starts the app once). */
@RunWith(RobolectricTestRunner::class)
class CurtainByFingerTest {

    /**
     * The curtain as a finger uses it, drawn as the device draws (text sizes too): its tab bar a tab row high and the
     * pages the rest; the location page shows the policy's accuracy and retention, the refresh sends the device's
     * newest position at once, the static location's arrow opens the list of the user's places, in rows a finger's
     * height that read, and "Set location" stores each, as the stand-in shows (cancelled from the static page between
     * them); on the state page the unit
     * block is hidden (the organisation has no units) and the chosen mobility reads.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theCurtainByFinger() {
        // The spinners select as Android's do: their listeners hear the selection once laid out, with the row's view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        ResponderStandIn().use { standIn ->
            val main = signInToMain(standIn)
            val locations = shadowOf(main.getSystemService(LocationManager::class.java))
            val sent = File(standIn.data, "locations.jsonl")
            waitFor("a location sent", 120) {
                startServices(main.application)
                locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 32.0853; longitude = 34.7818; accuracy = 8f; time = System.currentTimeMillis() })
                sent.exists()
            }
            // The location page offers "Set location" once the user's permissions are in (it reads them as it is made).
            waitFor("static location allowed", 60) { PermissionProfileResolver().isStaticLocationAllowed }
            shadowOf(main).clickMenuItem(R.id.action_location)
            var block: View? = null
            val screen = main.window.decorView
            waitFor("Set location", 60) {
                screen.draw(Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)))
                block = fragmentOn<FixedLocationAndReturnFragment>(main)?.view; block?.isShown == true
            }
            val page = fragmentOn<ActiveLocationFragment>(main)!!.requireView()
            val bar = main.findViewById<TabLayout>(R.id.tabLayout)
            val pager = main.findViewById<View>(R.id.viewPager)
            assertTrue("tab bar ${bar.height} px, pages ${pager.height} px", bar.height <= 72 * main.resources.displayMetrics.density && pager.height > 2 * bar.height)
            assertEquals(main.getString(R.string.balancedGpsAccuracy), page.findViewById<TextView>(R.id.musLocationAccuracyHtml).text.toString())
            assertEquals(main.getString(R.string.sDaysFormat, "14"), page.findViewById<TextView>(R.id.musLocationRetentionDaysHtml).text.toString())
            // The arrow opens the list of places; the refresh sends the device's newest fix.
            val arrow = block!!.findViewById<ImageView>(R.id.musActiveLocationSelectStaticLocationArrow)
            val refresh = page.findViewById<ImageView>(R.id.musStaticRefreshLocation)
            for (control in listOf(arrow, refresh)) {
                control.requestRectangleOnScreen(Rect(0, 0, control.width, control.height), true)
                ShadowLooper.idleMainLooper()
                assertTrue("${control.width}x${control.height}", control.isShown && control.width > 0 && control.height > 0 && (control.drawable?.intrinsicWidth ?: 0) > 0)
            }
            // The refresh, tapped with the device at a new position (a fix no listener was told of), stores it at once;
            // tapped again at another, the second is stored sooner after the first than the tracker sends on its own
            // (36 s at the organisation's 120 s rate).
            var stored = 0L
            for ((lat, lng) in listOf(32.0777 to 34.7755, 32.0791 to 34.7733)) {
                locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; accuracy = 8f; time = System.currentTimeMillis() })
                tap(refresh)
                waitFor("the refreshed position $lat stored", 10) { sent.readText().contains("$lat") }
                assertTrue("${System.currentTimeMillis() - stored} ms after the last", stored == 0L || System.currentTimeMillis() - stored < 36_000)
                stored = System.currentTimeMillis()
            }
            // The arrow's list: the current location and the seed's two places, in rows a finger's height whose text reads
            // on their background as drawn; a finger picks each place, and "Set location" stores it.
            for ((place, lat) in listOf("Home, Mill Road" to 32.0712, "Depot, Station Lane" to 32.1015)) {
                val here = fragmentOn<FixedLocationAndReturnFragment>(main)!!.requireView()
                val opener = here.findViewById<ImageView>(R.id.musActiveLocationSelectStaticLocationArrow)
                tapOnScreen(opener)
                val list = shadowOf(main.application).latestPopupWindow!!.contentView
                waitFor("the list's $place", 10) { viewWithText(list, place)?.let { it.width > 0 } == true }
                val rows = descendants(list).filter { it.id == R.id.spinnerTextView && it.isShown }.map { it.parent as View }.toList()
                assertEquals(3, rows.size)
                for (row in rows) assertTrue("row ${row.height} px, contrast ${contrast(row)}", row.height >= 48 * main.resources.displayMetrics.density && contrast(row) >= 4.5)
                tap(viewWithText(list, place)!!)
                val send = here.findViewById<View>(R.id.curtainStaticLocationSendButton)
                tapOnScreen(send)
                waitFor("$place stored", 30) {
                    val user = JsonParser.parseString(standIn.state()).asJsonObject.getAsJsonArray("Users").map { it.asJsonObject }.first { it.get("UserId").asLong == 5001L }
                    user.get("AvailabilityId").asInt == 3 && user.get("Latitude")?.asDouble == lat
                }
                // The page then shows the static place; its cancel, by finger, brings back "Set location".
                var cancel: View? = null
                waitFor("the static page showing $place", 10) {
                    cancel = main.findViewById(R.id.musCancelStaticLocationButton)
                    cancel?.isShown == true && main.findViewById<TextView>(R.id.musCurrentStaticLocationBlock).text.toString() == place
                }
                tapOnScreen(cancel!!)
                waitFor("Set location again", 30) { fragmentOn<FixedLocationAndReturnFragment>(main)?.view?.isShown == true }
            }

            // The state page, by a finger on its tab: the unit block hidden, the chosen mobility read.
            tap((0 until bar.tabCount).map { bar.getTabAt(it)!!.view }.first { viewWithText(it, main.getString(R.string.state)) != null })
            var mobility: Spinner? = null
            waitFor("mobility choices", 30) { mobility = main.findViewById(R.id.onCallMobilitySpinner); (mobility?.adapter?.count ?: 0) == 3 && mobility?.selectedView != null }
            // The pager settles on the page before the finger goes on: its scroll runs as the screen is drawn.
            waitFor("the state page in place", 10) {
                screen.draw(Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)))
                IntArray(2).also { mobility!!.getLocationInWindow(it) }[0] == 0
            }
            assertTrue(listOf(R.id.unitTextCaption, R.id.onCallUnitBar).none { main.findViewById<View>(it).isShown })
            val chosen = mobility!!.selectedView.findViewById<TextView>(R.id.curtainDropdownCellText)
            assertTrue("${chosen.text} ${chosen.width}x${chosen.height}", chosen.isShown && chosen.width > 0 && chosen.height > 0)
            // A finger picks Car, then On foot, from the drop-down; the stand-in stores each.
            for ((name, id) in listOf("Car" to 3, "On foot" to 1)) {
                mobility!!.requestRectangleOnScreen(Rect(0, 0, mobility!!.width, mobility!!.height), true)
                ShadowLooper.idleMainLooper()
                tap(mobility!!)
                val rows = shadowOf(main.application).latestPopupWindow!!.contentView
                waitFor("the drop-down's $name", 10) { viewWithText(rows, name)?.let { it.width > 0 && it.height > 0 } == true }
                tap(viewWithText(rows, name)!!)
                waitFor("mobility $name stored", 30) {
                    JsonParser.parseString(standIn.state()).asJsonObject.getAsJsonArray("Users").map { it.asJsonObject }.first { it.get("UserId").asLong == 5001L }.get("MobilityId")?.asInt == id
                }
            }
        }
    }

    /** The contrast ratio of [row] as drawn: its background (a corner's pixel) against the pixel that differs most. */
    private fun contrast(row: View): Double {
        val drawn = Bitmap.createBitmap(row.width, row.height, Bitmap.Config.ARGB_8888).also { row.draw(Canvas(it)) }
        val pixels = IntArray(row.width * row.height).also { drawn.getPixels(it, 0, row.width, 0, 0, row.width, row.height) }
        val back = Color.luminance(drawn.getPixel(1, 1)).toDouble()
        val text = pixels.map { Color.luminance(it).toDouble() }.maxBy { Math.abs(it - back) }
        return (maxOf(back, text) + 0.05) / (minOf(back, text) + 0.05)
    }

    /** [view] brought onto the screen (its page scrolled as far as needed), then tapped by a finger. */
    private fun tapOnScreen(view: View) {
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        ShadowLooper.idleMainLooper()
        tap(view)
    }
}
