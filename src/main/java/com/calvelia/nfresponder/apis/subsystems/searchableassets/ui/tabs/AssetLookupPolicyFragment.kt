/*
 * Shows the details of a user-policy asset item: its avatar, policy colour, contact fields,
 * address and online status. onCreateView resolves the item from the arguments or the saved state,
 * or else finishes the fragment. onViewCreated asks the database for the policy when the item is
 * not yet loaded and observes the database's assetItem stream. Each user-policy item from that
 * stream activates triggers, is bound again and is written into the arguments. The view binding
 * and the avatar's Picasso target exist only between onCreateView and onDestroyView, so getBinding
 * must not be called outside that span.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.tabs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import color.parseColor
import app.dimens.DpConverter
import app.drawing.CircleDrawer
import app.ui.binding.AssetLookupUserBinding
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.triggers.presentation.ActivateTriggersViewModel
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDatabase
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupUserPolicyItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.AssetLookupArguments
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.legacy.LegacyUtils
import visibility.VisibilityHelper

class AssetLookupPolicyFragment : CustomArgsFragment(), AssetLookupArguments {

    companion object {
        /**
         * Null items and items that are not user-policy items are ignored. ViewModelProvider on
         * the fragment returns the same ActivateTriggersViewModel on every emission while the
         * fragment lives.
         */
        private fun onItemLoaded(
            fragment: AssetLookupPolicyFragment,
            view: View,
            item: AssetLookupItem?
        ) {
            if (item is AssetLookupUserPolicyItem) {
                val triggersViewModel = ViewModelProvider(fragment)[ActivateTriggersViewModel::class.java]
                // Triggers are activated only when the item carries a user policy id.
                item.userPolicyId?.also {
                    triggersViewModel.activateTriggers(item.userId, it)
                }
                fragment.bindItem(view, item)
                // The item is stored under "AssetLookupItem" only when the fragment has an
                // arguments bundle; a null bundle skips this without error.
                fragment.arguments?.also { it.putSerializable("AssetLookupItem", item) }
            }
        }

        private fun openMaps(fragment: AssetLookupPolicyFragment, context: Context, view: View) {
            // Reads the address back from the location view, where bindItem put it; null text
            // opens nothing.
            fragment.getBinding().assetLookupUserDetailsLocationText.text?.toString()?.also {
                LegacyUtils.startNavigationTo(LegacyUtils.NavigationApp.GMAPS, it, context)
            }
        }

    }

    /**
     * Non-null only between onCreateView and onDestroyView; getBinding throws a
     * NullPointerException outside that window.
     */
    private var binding: AssetLookupUserBinding? = null
    private var userPolicyItem: AssetLookupUserPolicyItem? = null
    /**
     * Held in a field so the Target stays strongly referenced while Picasso loads it, and so
     * onDestroyView can cancel the request.
     */
    private var avatarTarget: Target? = null
    private fun getBinding() = binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.asset_lookup_user_policy_fragment, container, false)
        // The binding is set before the item is resolved, so bindItem below can use it.
        binding = AssetLookupUserBinding.bind(view)
        val resolvedItem = getUserPolicyItem(arguments, savedInstanceState)
                ?: run {
            finishFragment()
            // Returning no view means the framework does not call onViewCreated for this instance.
            return null
        }
        // Kept so onViewCreated can tell whether the policy still needs to be fetched.
        userPolicyItem = resolvedItem
        bindItem(view, resolvedItem)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        // The binding is cleared first; a callback arriving late finds it null and returns.
        avatarTarget?.let { Picasso.get().cancelRequest(it) }
        avatarTarget = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to the view lifecycle, so the observer goes away with the view, and each emission
        // rebinds the screen through onItemLoaded.
        AssetLookupDatabase.getOrCreate(requireContext()).logStore
            .assetItem
            .observe(viewLifecycleOwner) { assetLookupItem: AssetLookupItem? ->
                onItemLoaded(
                    this,
                    view,
                    assetLookupItem
                )
            }
        // The policy is fetched only for items not loaded yet; loaded items keep the item bound in
        // onCreateView.
        userPolicyItem?.takeUnless { it.isLoaded }?.also {
            // The value returned by getUserPolicy is not used here; the screen changes only
            // through the assetItem observer.
            launchOnMain {
                AssetLookupDatabase.getOrCreate(requireContext()).logStore
                    .getUserPolicy(it.userId)
            }
        }
    }

    private fun bindItem(view: View, dataItem: AssetLookupUserPolicyItem) {
        val context = view.getContext()
        val avatarSize = DpConverter.dpToPx(context, 18)
        // The busy indicator stays visible until the item reports it is loaded.
        getBinding().assetLookupUserBusy.setVisibility(
            VisibilityHelper.toVisibility(!dataItem.isLoaded)
        )
        // A null or blank URL skips the load, so the avatar keeps whatever image it already shows.
        dataItem.pictureUrl?.takeIf { it.isNotBlank() }?.also {
            Picasso.get().load(dataItem.pictureUrl)?.into(
                object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        // The view may be destroyed before the bitmap arrives; a null binding
                        // drops the result.
                        val avatar = binding?.assetLookupUserDetailsAvatar ?: return
                        if (bitmap != null) {
                            avatar.setImageBitmap(bitmap)
                            return
                        }
                        avatar
                            .setImageResource(R.drawable.ic_message_contact_person)
                    }

                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) = Unit
                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) = Unit
                }.also { avatarTarget = it }
            )
        }
        val indicator = getBinding().assetLookupUserDetailsPolicyIndicator
        // A colour code that is missing or does not parse hides the indicator; otherwise a circle
        // in that colour is drawn, avatarSize wide and tall.
        dataItem.colorCode?.parseColor().also {
            if (it == null) indicator.setVisibility(View.GONE)
            else {
                indicator.setVisibility(View.VISIBLE)
                indicator
                    .setImageBitmap(
                        CircleDrawer(
                            context,
                            avatarSize,
                            avatarSize,
                            dataItem.colorCode?.parseColor() ?: Color.WHITE
                        ).drawCircle().bitmap
                    )
            }
        }
        getBinding().assetLookupUserDetailsEmailText.text = dataItem.email
        getBinding().assetLookupUserDetailsUserPolicyNameText.text = dataItem.policyName
        getBinding().assetLookupUserDetailsEmailText.text = dataItem.email
        getBinding().assetLookupUserDetailsEmailText.text = dataItem.email
        getBinding().assetLookupUserDetailsPhoneText.text = dataItem.phone
        getBinding().assetLookupUserDetailsLocationText.text = dataItem.address
        // Tapping the address passes the address text to the maps navigation helper.
        getBinding().assetLookupUserDetailsLocationText.setOnClickListener {
            openMaps(this, context, it)
        }
        getBinding().assetLookupUserDetailsStatusIcon.setImageResource(
            when (dataItem.status) {
                AssetLookupUserPolicyItem.Status.Online -> R.drawable.status_oncall
                AssetLookupUserPolicyItem.Status.Offline-> R.drawable.status_offline
                AssetLookupUserPolicyItem.Status.NotInstalled -> R.drawable.ic_delete_line_24dp
                AssetLookupUserPolicyItem.Status.None -> R.drawable.null_drawable
            }
        )
    }

}
