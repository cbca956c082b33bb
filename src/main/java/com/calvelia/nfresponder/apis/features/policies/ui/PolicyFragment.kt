/*
 * Shows the user's policy as a header with the user's name, picture and policy name tinted in the
 * policy color, above a list of policy cards built from the policy details. onViewCreated binds
 * the layout, attaches a PolicyCardAdapter and starts observing the view model's policy LiveData.
 * Each Resource is routed by its status to one of three outcomes: binding the header and cards,
 * toggling the header switcher between the loading title and the header, or showing a dialog.
 * Dismissing any of these dialogs finishes the fragment. The binding and the last-bound policy
 * live only as long as the view.
 */
package com.calvelia.nfresponder.apis.features.policies.ui

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.color.parseColor
import app.result.ActivityResultHelper
import app.ui.binding.PolicyBackgroundBinding
import app.ui.binding.PolicySectionBinding
import com.bumptech.glide.Glide
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.policies.model.FullPolicy
import com.calvelia.nfresponder.apis.features.policies.model.PolicyDetails
import com.calvelia.nfresponder.apis.features.policies.model.PolicyFullItem
import com.calvelia.nfresponder.apis.features.policies.presentation.PolicyCard
import com.calvelia.nfresponder.apis.features.policies.presentation.PolicyCardAdapter
import com.calvelia.nfresponder.apis.features.policies.presentation.PolicyViewModel
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.utils.resource.Resource
import com.calvelia.nfresponder.apis.utils.resource.Resource.Status
import graphics.withAlpha
import util2.StringResolver

class PolicyFragment : CustomArgsFragment() {
    /**
     * Set in onViewCreated and cleared in onDestroyView, so it is non-null only while the view
     * exists.
     */
    private var binding: PolicySectionBinding? = null
    /**
     * Throws NullPointerException if called while binding is null.
     */
    private fun getBinding(): PolicySectionBinding = binding!!

    /**
     * Created on first access, which also registers the view model as an observer of this
     * fragment's lifecycle; the lazy keeps that registration to once per fragment.
     */
    private val viewModelLazy = lazy { createViewModel() }
    private fun getViewModel(): PolicyViewModel = viewModelLazy.value
    private fun createViewModel(): PolicyViewModel {
        val viewModel = ViewModelProvider(this).get(PolicyViewModel::class.java)
        lifecycle.addObserver(viewModel)
        return viewModel
    }

    /**
     * Last policy bound on SUCCESS to the current view; a later emission with the same id is not
     * bound again until the view is recreated.
     */
    private var policy: FullPolicy = FullPolicy.Pending
    private val helper = ActivityResultHelper(this)

    private fun observePolicy(view: View, adapter: PolicyCardAdapter) {
        // Observing with viewLifecycleOwner ties the subscription to the current view, so a
        // recreated view subscribes again and LiveData delivers its latest value to it.
        getViewModel().policyLiveData.observe(viewLifecycleOwner) { resource ->
            onPolicyResource(view, adapter, resource)
        }
    }

    private fun onPolicyResource(view: View, adapter: PolicyCardAdapter, resource: Resource<*>) {
        // LOADING may already carry a valid policy, which is bound at once. SUCCESS binds only a
        // policy whose id differs from the last stored one. ERROR shows a message dialog, and any
        // other status is ignored.
        when(resource.status) {
            Status.LOADING -> {
                // LOADING and SUCCESS emissions must carry a FullPolicy in data; the cast throws
                // otherwise.
                val policyDetails = PolicyDetails(resource.data as FullPolicy)
                if (policyDetails.fullPolicy is FullPolicy.Valid)
                    bindValidPolicy(view, policyDetails, adapter)
                else {
                    // No valid policy yet, so the switcher is flipped and the card list is
                    // emptied; cards from an earlier policy do not stay on screen.
                    updateFlipper(true)
                    adapter.cards.clear()
                    adapter.notifyDataSetChanged()
                }
            }
            Status.SUCCESS -> {
                val policyDetails = PolicyDetails(resource.data as FullPolicy)
                when(val newPolicy = policyDetails.fullPolicy) {
                    is FullPolicy.Valid ->
                        if ((resource.data as FullPolicy).asNullOrPolicy?.id != policy.asNullOrPolicy?.id) {
                            policy = resource.data as FullPolicy
                            bindValidPolicy(view, policyDetails, adapter)
                        }
                    is FullPolicy.None -> {
                        // None and Unknown both end in a dialog whose dismissal closes the
                        // fragment, while Pending leaves the screen as it is.
                        showInfoDialog(
                            R.string.policyWarning,
                            R.string.noPolicyMessage, R.string.understood
                        )
                    }
                    is FullPolicy.Unknown -> {
                        showMessageDialog(getString(R.string.error), getString(R.string.undefinedError), getString(R.string.ok))
                    }
                    is FullPolicy.Pending -> {}
                }
            }
            Status.ERROR -> {
                val message =
                    if (resource.data == FullPolicy.None)
                        getString(R.string.noPolicyMessage)
                    else resource.message ?: getString(R.string.undefinedError)
                showMessageDialog(getString(R.string.error), message, getString(R.string.ok))
            }
            else -> {}
        }
    }

    // Sums the red, green and blue channels of a color.
    private fun sumColorChannels(color: Int): Int {
        var sum = 0
        for (i in 0..2)
            // Shifts of 0, 8 and 16 bits take blue, green and red in turn, and the alpha byte is
            // never read. For 0xFF336699 this gives 153 + 102 + 51 = 306.
            sum += (color shr i * 8) and 0xff
        return sum
    }

    private fun bindPolicy(view: View, policy: PolicyFullItem) {
        // The policy's own color code wins; a null code falls back to the userPolicyDefault color
        // resource.
        val primaryColor = policy.policyDetails.colorCode?.parseColor() ?: resources.getColor(R.color.userPolicyDefault, null)

        // A color counts as light when its channel sum exceeds 384, half the 765 maximum in
        // integer arithmetic. So 0xFFC0C0C0 (576) is light and 0xFF336699 (306) is dark.
        val isPrimaryColorLight = sumColorChannels(primaryColor) > (256*3/2)

        // Light header colors get the dark primary text color, dark ones white text.
        val textColor =
            if (isPrimaryColorLight)
                resources.getColor(R.color.userPolicyPrimary, null)
            else Color.WHITE

        view.findViewById<TextView>(R.id.userNameTextView).setTextColor(textColor)
        view.findViewById<TextView>(R.id.policyNameTextView).setTextColor(textColor)
        getBinding().progressBar?.apply { visibility = View.GONE }

        view.findViewById<TextView>(R.id.policyNameTextView).apply {
            text = policy.policyDetails.name ?: ""
        }

        view.findViewById<LinearLayout>(R.id.policyHeaderContainer).apply {
            // The container's background must be a GradientDrawable, which setColor recolors in
            // place.
            val drawable = background as GradientDrawable
            drawable.setColor(primaryColor)
        }
        view.findViewById<View>(R.id.policyFragmentBackgroundView).apply {
            val drawable = background as GradientDrawable
            // The page background runs from the primary color, at the policyBackgroundAlpha alpha,
            // to transparent.
            drawable.colors = intArrayOf(
                primaryColor.withAlpha(view.resources.getInteger(R.integer.policyBackgroundAlpha)),
                Color.TRANSPARENT
            )
            background = drawable
        }

        // The name and picture come from the stored configuration, not from the policy.
        val userDetails = ConfigurationStore.instance.userDetails
        val userName = listOf(userDetails.firstName, userDetails.lastName).joinToString(separator = " ")
        view.findViewById<TextView>(R.id.userNameTextView).apply {
            text = userName
        }


        // An empty picture URL skips both the avatar load and its click handler.
        userDetails.pictureUrl.takeIf { it.isNotEmpty() }?.let { imageUrl ->
            Glide.with(requireContext())
                .load(imageUrl)
                .placeholder(R.drawable.ring_progress)
                .circleCrop()
                .into(view.findViewById<ImageView>(R.id.userImageView))

            // Tapping the avatar opens a dialog with the same image, uncropped, plus the user name
            // and the same tinted gradient as the page.
            view.findViewById<ImageView>(R.id.userImageView).apply {
                setOnClickListener { v ->
                    val dialogView = LayoutInflater.from(requireContext())
                        .inflate(R.layout.policy_fragment_user_image_dialog, null)

                    dialogView.findViewById<TextView>(R.id.userNameTextView).text = userName
                    Glide.with(requireContext())
                        .load(imageUrl)
                        .placeholder(R.drawable.ring_progress)
                        .into(dialogView.findViewById<ImageView>(R.id.userImageView))

                    dialogView.findViewById<View>(R.id.policyDialogBackgroundView).apply {
                        val drawable = background as GradientDrawable
                        drawable.colors = intArrayOf(
                            primaryColor.withAlpha(view.resources.getInteger(R.integer.policyBackgroundAlpha)),
                            Color.TRANSPARENT
                        )
                        background = drawable
                    }

                    val popupDialog = AlertDialog.Builder(requireContext())
                        .setView(dialogView)
                        .create()

                    // requestWindowFeature must run before the dialog is shown, which is why it
                    // sits between create and show.
                    popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                    dialogView.findViewById<ImageButton>(R.id.closeImageViewButton).apply {
                        setOnClickListener { pv ->
                            popupDialog.dismiss()
                        }
                    }

                    popupDialog.show()
                }
            }
        }
        // The bound header (child 1) takes the place of the loading title (child 0).
        updateFlipper(getBinding().headerViewSwitcher.displayedChild == 0)
        view.invalidate()
    }

    private fun showInfoDialog(title: Int, message: Int, btn: Int) =
        showMessageDialog(
            StringResolver.fromFragment(this, title),
            StringResolver.fromFragment(this, message),
            StringResolver.fromFragment(this, btn)
        )

    private fun showMessageDialog(title: String, message: String, btn: String) {
        // Both views are hidden before the dialog appears. INVISIBLE keeps the switcher's space in
        // the layout, while GONE removes the progress bar's.
        getBinding().progressBar.visibility = View.GONE
        getBinding().headerViewSwitcher.visibility = View.INVISIBLE

        PolicyBackgroundBinding.inflate(layoutInflater)
            .policyFragmentBackgroundView.apply {
                val drawable = background as GradientDrawable
                drawable.setColors(intArrayOf(Color.TRANSPARENT, Color.TRANSPARENT))
                background = drawable
            }

        // The dialog is cancelable, so back or an outside tap also dismisses it. Every dismissal
        // path goes through the listener and finishes the fragment.
        AlertDialog.Builder(requireContext())
            .setCancelable(true)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(btn) { dialog, id -> dialog.dismiss() }
            .setOnDismissListener {
                finishFragment()
            }
            .show()
    }

    private fun updateFlipper(showNext: Boolean) {
        // Passing false does nothing. Passing true toggles: from the header (child 1) back to the
        // loading title with the progress bar shown, or from the loading title to the header with
        // the progress bar hidden.
        if (!showNext) return

        if (getBinding().headerViewSwitcher.displayedChild > 0) {
            getBinding().headerViewSwitcher.showPrevious()
            getBinding().progressBar.visibility = View.VISIBLE
        }
        else if (getBinding().headerViewSwitcher.displayedChild < 1) {
            getBinding().headerViewSwitcher.showNext()
            getBinding().progressBar.visibility = View.GONE
        }
    }

    private fun bindValidPolicy(view: View, policyDetails: PolicyDetails, adapter: PolicyCardAdapter) =
        bindPolicy(view, (policyDetails.fullPolicy as FullPolicy.Valid).policyItem).also {
            adapter.cards = PolicyCard.buildCards(requireContext(), policyDetails)
            adapter.notifyDataSetChanged()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.policy_fragment_layout, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view is not kept; getBinding throws until the next
        // onViewCreated, whose view gets the policy bound again.
        binding = null
        policy = FullPolicy.Pending
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = PolicySectionBinding.bind(view)

        // A new adapter is made for each view, while helper is created once per fragment and
        // shared by each of them.
        val adapter = PolicyCardAdapter(this, helper)
        getBinding().policyContentContainer.adapter = adapter

        // The safe call means a layout without the title view just skips the loading text.
        view.findViewById<TextView>(R.id.sectionTitleTextView)?.apply {
            text = StringResolver.fromFragment(this@PolicyFragment, R.string.loadingPolicy)
        }
        // Observation starts last, so the adapter and title are in place before any emission is
        // handled.
        observePolicy(view, adapter)
    }
}
