package start

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.calvelia.nfresponder.apis.R
import com.squareup.picasso.PicassoProvider
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.AssetLookupFrameworkFragment
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.AssetLookupSearchFragment
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.menu.AssetLookupReportFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

/**
 * From the app's start, the responder opens the asset lookup from the dashboard's Assets button, searches for a
 * seed asset (found) and for a missing name (none), opens the asset's tabs, and saves a report on it, which the
 * responder stand-in stores.
 */
@RunWith(RobolectricTestRunner::class)
class AssetLookupTest {

    @Test
    fun assetLookupFromTheDashboard() {
        ResponderStandIn().use { standIn ->
            // Android creates the manifest's content providers at the app's start; Robolectric creates none.
            Robolectric.setupContentProvider(PicassoProvider::class.java, "com.calvelia.nfresponder.apis.com.squareup.picasso")
            val main = signInToMain(standIn)
            ShadowChoreographer.setPaused(true)

            // The dashboard's Assets button opens the lookup.
            waitFor("the dashboard's Assets button", 60) { viewWithText(main.window.decorView, "Assets") != null }
            clickableAncestor(viewWithText(main.window.decorView, "Assets")!!).performClick()
            waitFor("the asset lookup", 30) { fragment<AssetLookupSearchFragment>(main) != null }
            val search = fragment<AssetLookupSearchFragment>(main)!!.requireView()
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

            // The asset opens on its details tab; its log tab shows its logged actions.
            results.performItemClick(results.adapter.getView(0, null, results), 0, 0)
            waitFor("the asset's tabs", 30) { fragment<AssetLookupFrameworkFragment>(main)?.view != null }
            val asset = fragment<AssetLookupFrameworkFragment>(main)!!.requireView()
            waitFor("the asset's details", 30) { viewWithText(asset, "42 Mill Road") != null }
            asset.findViewById<View>(R.id.assetLookupTabLog).performClick()
            waitFor("the asset's log", 30) { viewWithText(asset, "Inspected") != null }

            // A report on the asset, from its menu, is saved and stored.
            asset.findViewById<View>(R.id.assetLookupMenuButton).performClick()
            viewWithText(asset, main.getString(R.string.assetLookupLogAsset))!!.performClick()
            waitFor("the report screen", 30) { fragment<AssetLookupReportFragment>(main)?.view?.findViewById<View>(R.id.assetLookupReportSaveButton)?.hasOnClickListeners() == true }
            val report = fragment<AssetLookupReportFragment>(main)!!.requireView()
            report.findViewById<EditText>(R.id.assetLookupReportDescription).setText("Cap missing")
            report.findViewById<View>(R.id.assetLookupReportSaveButton).performClick()
            waitFor("the stored report", 30) { standIn.logged("POST \\S*/IncidentContactPersons/SetAction/json/1001/1001 -> 200") }
            assertEquals(true, standIn.state().contains("\"Comments\": \"Cap missing\""))
        }
    }

    private inline fun <reified T : Fragment> fragment(activity: FragmentActivity): T? = find(activity.supportFragmentManager, T::class.java)

    private fun <T : Fragment> find(manager: FragmentManager, type: Class<T>): T? {
        for (f in manager.fragments) {
            if (type.isInstance(f) && f.isAdded) return type.cast(f)
            if (f.isAdded) find(f.childFragmentManager, type)?.let { return it }
        }
        return null
    }

    private fun viewWithText(view: View, text: String): View? {
        if (view.isShown && view is TextView && view.text?.toString()?.contains(text) == true) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) viewWithText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun clickableAncestor(view: View): View {
        var v: View? = view
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        return v ?: view
    }
}
