package com.calvelia.nfresponder.apis.features.notification.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment

/**
 * Hosts the notifications screen in the main activity.
 */
class NotificationFragment : CustomArgsFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = ComposeView(requireContext())
        view.setContent {
            NotificationScreen()
        }
        return view
    }
}
