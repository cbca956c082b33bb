/*
 * Shows a user asset's details in a fragment: the avatar, a policy colour dot, email, policy name,
 * phone, address and a status icon. The item comes from the arguments or saved state. onCreateView
 * inflates the layout and binds the item, or finishes the fragment when there is none.
 * onViewCreated then observes the lookup database's asset item, rebinding on each user item, and
 * calls the database's getUser when the item is not yet loaded. The binding and avatar target are
 * shared state set up by onCreateView and bindItem and released in onDestroyView, so bindItem may
 * only run between those two calls.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.tabs

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDatabase
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupUserItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.AssetLookupArguments
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.legacy.LegacyUtils
import color.parseColor
import app.drawing.CircleDrawer
import app.dimens.DpConverter
import app.ui.binding.AssetLookupUserBinding
import views.toVisibility

class AssetLookupUserFragment : CustomArgsFragment(), AssetLookupArguments {
    /**
     * Non-null only between onCreateView and onDestroyView; the Picasso callback reads it with a
     * safe call so that a load finishing after teardown does nothing.
     */
    private var binding: AssetLookupUserBinding? = null

    // Picasso holds targets weakly, so the avatar target is kept here while its load runs.
    private var avatarTarget: Target? = null

    /**
     * Throws outside the view's lifetime, so every direct caller must run while the view exists.
     */
    private val requireBinding: AssetLookupUserBinding
        get() = binding!!

    /**
     * Runs once at creation and again on each observed update, so each branch sets visibility
     * itself rather than relying on the layout default.
     */
    private fun bindItem(view: View, dataItem: AssetLookupUserItem) {
        // Dot diameter of 18 dp in pixels, e.g. 54 px on a 3x density screen.
        val size = DpConverter.dpToPx(requireContext(), 18)

        // The busy indicator stays visible until the item reports that it is loaded.
        requireBinding.assetLookupUserBusy.visibility = toVisibility(!dataItem.isLoaded)

        // With a null or blank URL the avatar keeps whatever it already shows.
        if (!dataItem.pictureUrl.isNullOrBlank()) {
            Picasso.get().load(dataItem.pictureUrl)?.into(
                object : Target {
                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                    }

                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        // Stops here if the view was destroyed before the bitmap arrived.
                        val avatar = binding?.assetLookupUserDetailsAvatar ?: return
                        if (bitmap != null) avatar.setImageBitmap(bitmap)
                        else avatar.setImageResource(R.drawable.ic_message_contact_person)
                    }

                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {

                    }
                }.also { avatarTarget = it }
            )
        }

        val policyIndicator = requireBinding.assetLookupUserDetailsPolicyIndicator
        // The dot is hidden when colorCode is null or parseColor gives null for it, so only a
        // parsable colour shows it.
        if (dataItem.colorCode?.let { colorHex -> parseColor(colorHex) } == null) {
            policyIndicator.visibility = View.GONE
        } else {
            policyIndicator.visibility = View.VISIBLE

            val context = policyIndicator.context
            val color = parseColor(dataItem.colorCode) ?: Color.WHITE
            val circleDrawer = CircleDrawer(context, size, size, color)

            policyIndicator.setImageBitmap(circleDrawer.drawCircle().bitmap)
        }

        requireBinding.assetLookupUserDetailsEmailText.setText(dataItem.email)
        requireBinding.assetLookupUserDetailsUserPolicyNameText.setText(dataItem.policyName)
        requireBinding.assetLookupUserDetailsEmailText.setText(dataItem.email)
        requireBinding.assetLookupUserDetailsEmailText.setText(dataItem.email)

        requireBinding.assetLookupUserDetailsPhoneText.setText(dataItem.phone)
        requireBinding.assetLookupUserDetailsLocationText.setText(dataItem.address)

        // Tapping starts navigation to the address text shown at tap time.
        requireBinding.assetLookupUserDetailsLocationText.setOnClickListener { view ->
            openInMaps(view)
        }

        // The when has no else branch, so a new status value needs a drawable here before this
        // compiles.
        requireBinding.assetLookupUserDetailsStatusIcon.setImageResource(
            when (dataItem.status) {
                AssetLookupUserItem.Status.None -> R.drawable.null_drawable
                AssetLookupUserItem.Status.NotInstalled -> R.drawable.ic_delete_line_24dp
                AssetLookupUserItem.Status.Online -> R.drawable.status_oncall
                AssetLookupUserItem.Status.Offline -> R.drawable.status_offline
            }
        )
    }

    private fun openInMaps(view: View) {
        // Reads the displayed text, so the address from the latest rebind is used.
        val address = requireBinding.assetLookupUserDetailsLocationText.text?.toString()

        address?.let { addr ->
            LegacyUtils.startNavigationTo(
                LegacyUtils.NavigationApp.GMAPS,
                addr,
                requireContext()
            )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.asset_lookup_user_policy_fragment, container, false)
        binding = AssetLookupUserBinding.bind(view)

        val item = getUserItem(arguments, savedInstanceState)

        if (null != item) {
            bindItem(view, item)
        } else {
            // Nothing to show without input data
            finishFragment()
            // With no view returned, the fragment manager does not call onViewCreated.
            return null
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        // Cancels any pending avatar load and drops the target, so Picasso no longer reaches the
        // released views.
        avatarTarget?.let { Picasso.get().cancelRequest(it) }
        avatarTarget = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val database = AssetLookupDatabase.getOrCreate(view.context)

        // The observer is bound to the view lifecycle and stops with onDestroyView; items that are
        // not user items are ignored.
        database.logStore.assetItem.observe(viewLifecycleOwner) { dataItem ->
            fun onItemChanged(item: AssetLookupItem?) {
                if (item is AssetLookupUserItem) {
                    bindItem(view, item)
                    // Keeps the arguments bundle in step with the item now displayed.
                    arguments?.putSerializable("AssetLookupItem", item)
                }
            }

            onItemChanged(dataItem)
        }

        val item = getUserItem(arguments, savedInstanceState)

        // Items already loaded skip the database call.
        if (null != item && !item.isLoaded) {
            launchOnMain {
                AssetLookupDatabase.getOrCreate(view.context).logStore.getUser(item.userId)
            }
        }
    }
}
