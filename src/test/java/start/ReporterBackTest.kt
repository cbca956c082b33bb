package start

import android.widget.ListView
import androidx.core.os.bundleOf
import androidx.viewpager2.widget.ViewPager2
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.reporter.ui.ReporterFragment
import com.calvelia.nfresponder.apis.ui.screens.HubKeys
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * From the app's start, signed in as the seed user `responder`: the reporter, opened from the dashboard and taken one
 * step on past the incident kind, goes back to the kind on a back press instead of closing.
 */
@RunWith(RobolectricTestRunner::class)
class ReporterBackTest {
    @Test
    fun backGoesToThePreviousStep() {
        ResponderStandIn().use { standIn ->
            val main = signInToMain(standIn)
            waitFor("the app's setup, which loads the user's policy", 120) {
                startServices(main.application)
                standIn.logged("GET \\S*/UserPolicies/Query/json/1001/1001\\S* -> 200")
            }
            // The dashboard's Report button, as the dashboard hands it to the main screen.
            main.onFragmentInteraction(main.supportFragmentManager.fragments.first(), "SelectDashItem", bundleOf(HubKeys::class.java.name to HubKeys.REPORT.name))
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            var reporter: ReporterFragment? = null
            waitFor("the reporter", 30) {
                reporter = main.supportFragmentManager.fragments.filterIsInstance<ReporterFragment>().firstOrNull { it.view != null }
                reporter != null
            }
            val root = reporter!!.requireView()
            var kinds: ListView? = null
            waitFor("the incident kinds", 60) {
                kinds = descendants(root).filterIsInstance<ListView>().firstOrNull { it.id == R.id.incidentTypeListView && it.adapter.count >= 1 }
                kinds != null
            }
            kinds!!.performItemClick(null, 0, kinds!!.adapter.getItemId(0))
            root.findViewById<android.view.View>(R.id.nextTextView).performClick()
            val pager = root.findViewById<ViewPager2>(R.id.reporterPager)
            waitFor("the step after the kind", 30) { ShadowLooper.idleMainLooper(); pager.currentItem == 1 }

            @Suppress("DEPRECATION") main.onBackPressed()
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            waitFor("the kind's step again", 30) { ShadowLooper.idleMainLooper(); pager.currentItem == 0 }
            assertEquals(listOf(reporter), main.supportFragmentManager.fragments.filterIsInstance<ReporterFragment>().filter { it.isResumed })
        }
    }
}
