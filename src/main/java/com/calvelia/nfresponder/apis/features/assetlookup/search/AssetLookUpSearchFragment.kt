/*
 * Shows a Compose search screen until a barcode scan sets a non-blank query, then shows a tab
 * container built from that query instead. The screen's fifth callback starts the scan, the scan's
 * result comes back through onActivityResult to the scanner, and the returned value is written to
 * query, which redraws the view.
 */
package com.calvelia.nfresponder.apis.features.assetlookup.search

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.lifecycleScope
import assetlookup.FragmentContainer
import com.calvelia.nfresponder.apis.features.assetlookup.search.ui.AssetLookUpScreen
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import barcode.BarcodeScanner
import kotlinx.coroutines.launch

class AssetLookUpSearchFragment : CustomArgsFragment() {

    /**
     * Lazily created once, so the scanner that starts a scan is the same one that receives its
     * activity result.
     */
    private val viewModel: BarcodeScanner by lazy { BarcodeScanner() }

    /**
     * Backed by Compose state, so assigning it re-runs the content block and switches branches.
     */
    var query: String by mutableStateOf("")

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scan is started from this fragment, so its result comes back here.
        viewModel.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            setContent {
                // Once a scan has produced a query, the result tabs replace the search screen
                if (query.isNotBlank()) {
                    this@AssetLookUpSearchFragment.FragmentContainer(this@AssetLookUpSearchFragment, "ASSET_LOOKUP_TABS", query)
                } else {
                    AssetLookUpScreen(
                        { },
                        { },
                        { },
                        { },
                        {
                            // Tied to the fragment's lifecycle, so the scan is cancelled if the
                            // fragment is destroyed.
                            lifecycleScope.launch {
                                query = viewModel.scan(this@AssetLookUpSearchFragment)
                            }
                        }
                    )
                }
            }
        }
    }
}
