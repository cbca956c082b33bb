/*
 * Turns a scanned QR code into an asset id and shows an AssetLookupFrameworkFragment for that
 * asset inside Compose. A blank code, or one that does not parse to a D1Code, clears the host
 * fragment's query and renders nothing. Otherwise AndroidView creates a FragmentContainerView
 * whose id is remembered across recompositions. On each update it adds the tab to the host's child
 * fragment manager, unless a fragment with the given tag is already there.
 */
package assetlookup

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import app.dimens.ActivityHelper
import app.policy3.PolicyCode
import app.policy3.PolicyCode.D1Code
import com.calvelia.nfresponder.apis.features.assetlookup.search.AssetLookUpSearchFragment
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupUserPolicyItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetSource
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.AssetLookupFrameworkFragment

/**
 * Hosts the asset lookup tab fragment in a nested fragment container.
 */
@Composable
fun AssetLookUpSearchFragment.FragmentContainer(
    fragment: Fragment,
    fragmentTag: String,
    qrCode: String
) {
    val normalized = qrCode.ifBlank { null }
    // The safe cast turns both a null parse result and any other PolicyCode kind into null.
    val code = normalized?.let { PolicyCode.parse(it) } as? D1Code
    if (code == null) {
        // No usable code: clear the search query instead
        query = ""
        return
    }
    val (assetId) = code

    // Without remember, each recomposition would make a new id, and update would target an id the
    // created container does not carry.
    val containerId = remember { View.generateViewId() }

    AndroidView(
        factory = { context -> createFragmentContainer(containerId, context) },
        update = { view -> addAssetLookupTab(assetId, fragment, fragmentTag, containerId, view) }
    )
}

private fun addAssetLookupTab(
    assetId: Long,
    host: Fragment,
    fragmentTag: String,
    containerId: Int,
    container: FragmentContainerView
) {
    // The tab and its bundle are built on every update call, even when the tag check below skips
    // adding them.
    val tab: Fragment = AssetLookupFrameworkFragment()
    tab.arguments = Bundle()
    tab.arguments?.putSerializable(
        "AssetLookupItem",
        AssetLookupUserPolicyItem(assetId).apply { assetSource = AssetSource.Policy }
    )

    ActivityHelper.configure(host.requireActivity())

    val fm = host.childFragmentManager
    // Update can run many times for one container, so this check keeps the same tag from being
    // added twice.
    if (fm.findFragmentByTag(fragmentTag) == null) {
        fm.beginTransaction()
            .add(containerId, tab, fragmentTag)
            .addToBackStack("ASSET_LOOKUP_TABS")
            .commit()
    }
}

private fun createFragmentContainer(
    containerId: Int,
    context: Context
): FragmentContainerView = FragmentContainerView(context).apply { id = containerId }
