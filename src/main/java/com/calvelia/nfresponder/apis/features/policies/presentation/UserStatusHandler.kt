/*
 * Adapts the shared user-update handler for the policy screen's status card. Category titles are
 * turned off, the deny list comes from the caller, and the content is inflated straight into the
 * given container. Progress is shown by toggling the visibility of the progress layout.
 */
package com.calvelia.nfresponder.apis.features.policies.presentation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import app.ui.binding.UserStatusContentBinding
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.policies.ui.PolicyFragment
import com.calvelia.nfresponder.apis.features.updates.presentation.UserUpdateHandler
import com.calvelia.nfresponder.apis.features.updates.presentation.UserUpdateViewModel
import app.result.ActivityResultHelper

internal class UserStatusHandler(
    resultLauncher: ActivityResultHelper,
    fragment: PolicyFragment,
    denyList: List<String>
) : UserUpdateHandler(
    fragment,
    denyList,
    includeCategoryTitles = false,
    resultLauncher = resultLauncher
) {

    /**
     * `INVISIBLE` rather than `GONE` keeps the progress layout's space, so the content below does
     * not shift when loading starts or stops.
     */
    override fun applyProgress(viewParent: View, isRunning: Boolean) {
        viewParent.findViewById<LinearLayout>(R.id.progressLayout).visibility =
            if (isRunning) View.VISIBLE else View.INVISIBLE
    }

    /**
     * The binding is inflated with attachment to `container` turned on, so the content is added to
     * the container that `UserStatusCard` clears before each bind.
     */
    override fun createBinding(inflater: LayoutInflater, container: ViewGroup?) =
        UserStatusContentBinding.inflate(inflater, container, true)

    override fun bindViewModel(binding: ViewBinding, viewModel: UserUpdateViewModel) {
    }
}
