package start

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.AssetLookupSearchFragment
import com.calvelia.nfresponder.apis.ui.screens.HubKeys
import com.calvelia.nfresponder.apis.ui.screens.MainActivity
import com.google.zxing.client.android.Intents
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * From the app's start, signed in as the seed user: the policy screen shows the user's policy; a scanned code, fed to
 * the scanner's own result path, reaches the asset search.
 */
@RunWith(RobolectricTestRunner::class)
class ReporterUpdatesPolicyTest {

    @Test
    fun policyAndScanFromTheStart() {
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
        }
    }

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
