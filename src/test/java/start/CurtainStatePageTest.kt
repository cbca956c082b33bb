package start

import android.content.ComponentName
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.lifecycle.ShellService
import com.calvelia.nfresponder.apis.service.ptt.PttService
import com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments.OnCallSettingsFragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * From the app's start: the app as installed declares its two foreground services' types, with the permissions they
 * need; the curtain's state page, opened by a finger on the top bar's status button and drawn as the device draws,
 * shows no bare priority spinner on its on-call page (nothing fills or reads it), and its "On call" tab reads whole on
 * one line when it is the only tab (as for a user without the offline permission).
 */
@RunWith(RobolectricTestRunner::class)
class CurtainStatePageTest {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theStatePageAndTheServices() {
        ResponderStandIn().use { standIn ->
            val main = signInToMain(standIn)
            val app = main.application
            // The services the app starts in the foreground, as installed: a type each, and its permission requested.
            val pm = app.packageManager
            val type = { c: Class<*> -> pm.getServiceInfo(ComponentName(app, c), 0).foregroundServiceType }
            assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, type(ShellService::class.java))
            assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, type(PttService::class.java))
            assertTrue(pm.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!.toList()
                .containsAll(listOf("android.permission.FOREGROUND_SERVICE_DATA_SYNC", "android.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK")))

            // The state page, by a finger on the top bar's status button, drawn: the priority filter's views not shown.
            val screen = main.window.decorView
            val draw = { ShadowLooper.idleMainLooper(); screen.draw(Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888))) }
            var button: View? = null
            waitFor("the status button", 30) { draw(); button = main.findViewById(R.id.action_status); button?.isShown == true && button!!.width > 0 }
            tap(main, button!!)
            var page: View? = null
            waitFor("the on-call page in place", 30) {
                draw()
                page = fragmentOn<OnCallSettingsFragment>(main)?.view
                page?.isShown == true && IntArray(2).also { page!!.getLocationInWindow(it) }[0] == 0
            }
            assertTrue(listOf(R.id.incidentsPrioriotySpinner, R.id.orHigherCaption, R.id.receiveNearbyIncidentsWithPriorityCaption)
                .none { page!!.findViewById<View>(it).isShown })
            assertTrue(descendants(page!!).none { it is Spinner && it.isShown && it.adapter == null })

            // The on-call tab alone, as a user without the offline permission has it: its caption whole on one line.
            val status = main.findViewById<TabLayout>(R.id.stateSettingsSwitch)
            status.removeTabAt(1)
            draw()
            val tab = status.getTabAt(0)!!.view
            val caption = tab.findViewById<TextView>(R.id.curtainAvailabilityTabText)
            val line = caption.layout
            val bottom = { v: View -> IntArray(2).also { v.getLocationInWindow(it) }[1] + v.height }
            assertEquals(main.getString(R.string.onCall), caption.text.toString())
            assertTrue("${line.lineCount} lines in ${caption.width} px, ${caption.height} px high in a tab ${tab.height} px high",
                caption.isShown && line.lineCount == 1 && line.getEllipsisCount(0) == 0 &&
                    line.getLineWidth(0) <= caption.width - caption.totalPaddingLeft - caption.totalPaddingRight && bottom(caption) <= bottom(tab))
        }
    }
}
