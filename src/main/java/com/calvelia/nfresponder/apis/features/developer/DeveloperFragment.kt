/*
 * Hosts the developer screen in a fragment by returning a Compose view whose content is
 * DeveloperScreen, and hands back navigation to the host activity.
 */
package com.calvelia.nfresponder.apis.features.developer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import app.developer.ui.DeveloperScreen

class DeveloperFragment : CustomArgsFragment() {


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The view is built in code rather than inflated, so inflater and container go unused
        // here.
        val view = ComposeView(requireContext())

        view.setContent {
            DeveloperScreen(
                onBack = { requireActivity().onBackPressed() }
            )
        }

        return view
    }

}
