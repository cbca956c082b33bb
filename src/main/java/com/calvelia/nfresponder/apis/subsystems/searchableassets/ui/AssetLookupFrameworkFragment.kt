/*
 * Shows the detail screen for one looked-up asset: a header with avatar and name, a pop-up action
 * menu, and tabs hosted in child fragments. onViewCreated resolves the lookup item from the
 * arguments or saved state, then setupContent binds the header (which also creates the view
 * holder) before building the tab handler. Menu lines are filtered by permission and open either a
 * report fragment, tracked through a back stack listener that hides the menu afterwards, or a
 * chain of quota check, asset details fetch and navigation to the reporter screen. The binding is
 * only valid between onCreateView and onDestroyView, and the holder exists only once bindAsset has
 * run.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.ui

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.quota.presentation.QuotaViewModel
import com.calvelia.nfresponder.apis.features.quota.repo.QuotaRepo
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDetailsItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDatabase
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetSource
import com.calvelia.nfresponder.apis.subsystems.searchableassets.presentation.AssetsViewModel
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.menu.AssetLookupReportFragment
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.ui.screens.navigators.Navigators
import com.calvelia.nfresponder.apis.ui.screens.navigators.ScreenNames
import bitmap.toRoundedDrawable
import app.camera.util.clearCache
import app.dimens.ActivityHelper
import app.quota.model.QuotaItem
import app.ui.binding.SearchableAssetsBinding
import org.koin.core.component.KoinComponent
import util2.StringResolver

/**
 * Implements the lookup-argument accessors so the getters used here read the same item from either
 * the fragment arguments or a saved state bundle.
 */
class AssetLookupFrameworkFragment : CustomArgsFragment(), AssetLookupArguments, KoinComponent {

    /**
     * Both view models are scoped to this fragment, so their data is kept across configuration
     * changes of this screen only.
     */
    private val assetsViewModel: AssetsViewModel by viewModels()
    private val quotaViewModel: QuotaViewModel by viewModels()

    private var _binding: SearchableAssetsBinding? = null
    private var tabHandler: AssetLookupTabHandler? = null
    /**
     * Stored so onQuotaResult can resolve the lookup item again long after onViewCreated has
     * returned.
     */
    private var savedInstanceState: Bundle? = null
    /**
     * Picasso holds targets weakly, so this strong reference keeps the anonymous avatar callback
     * alive until the image arrives.
     */
    private var avatarTarget: Target? = null

    /**
     * Assigned only in bindAsset; when the asset is missing it stays unset, and the menu, report
     * and camera handlers would throw on access.
     */
    private lateinit var holder: LayoutHolder

    /**
     * Throws if used before onCreateView or after onDestroyView, because _binding is null outside
     * that window.
     */
    private val binding get() = _binding!!

    override fun isBackPressedSupport(): Boolean = true

    /**
     * Both branches return true, so the host never handles back itself. With no child fragments
     * the screen closes; otherwise a visible top child that supports back handles it, and anything
     * else pops the parent back stack.
     */
    override fun onBackPressed(): Boolean {
        val fragmentManager = childFragmentManager
        val fragments = fragmentManager.fragments

        return if (fragments.isEmpty()) {
            finishFragment()
            true
        } else {
            val topFragment = fragments.last()
            if (topFragment is CustomArgsFragment &&
                topFragment.isVisible &&
                topFragment.isBackPressedSupport()
            ) {
                topFragment.onBackPressed()
            } else {
                parentFragmentManager.popBackStack()
            }
            true
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = SearchableAssetsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        clearCache(requireContext())
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the report listener in case the view goes away while the report screen is still
        // open.
        fragmentManager?.removeOnBackStackChangedListener(backStackListener)
        // The asset lookup log store is emptied every time this view is destroyed.
        AssetLookupDatabase.getOrCreate(requireContext()).logStore.clear()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ActivityHelper.setup(requireActivity())

        this.savedInstanceState = savedInstanceState

        // Null when neither the arguments nor the saved state yield a lookup item; the header and
        // tabs are then never set up.
        val assetDescriptor = getLookupItem(arguments, savedInstanceState)
        if (assetDescriptor != null) {
            setupContent(view, assetDescriptor, savedInstanceState)
        } else {
            onMissingAsset()
        }

        // Registered on the child fragment manager and bound to the view lifecycle, so results
        // from child fragments stop arriving once the view is destroyed.
        childFragmentManager.setFragmentResultListener(
            "cameraResults",
            viewLifecycleOwner
        ) { requestKey: String, bundle: Bundle ->
            onCameraResult(requestKey, bundle)
        }
    }

    private fun setupContent(
        view: View,
        assetDescriptor: AssetLookupItem,
        savedInstanceState: Bundle?
    ) {
        // Must run before setupTabs and before any menu use, because it creates the holder.
        bindAsset(
            view = view,
            assetDescriptor = assetDescriptor,
            savedInstanceState = savedInstanceState
        )

        setupTabs(
            view = view,
            assetDescriptor = assetDescriptor
        )
    }

    private fun setupTabs(
        view: View,
        assetDescriptor: AssetLookupItem
    ) {
        // Hidden tabs per source, for example: User or Policy gives FORMS and RELATIONS, Item,
        // Details or NearBy gives none, and any other source gives RELATIONS only.
        val hiddenTabs = when (assetDescriptor.assetSource) {
            AssetSource.Policy, AssetSource.User ->
                mutableListOf(AssetLookupTabHandler.ButtonName.FORMS)
            else -> mutableListOf<AssetLookupTabHandler.ButtonName>()
        }

        when (assetDescriptor.assetSource) {
            AssetSource.Item, AssetSource.Details, AssetSource.NearBy -> Unit
            else -> hiddenTabs.add(AssetLookupTabHandler.ButtonName.RELATIONS)
        }

        tabHandler = AssetLookupTabHandler(
            childFragmentManager,
            view,
            hiddenTabs,
            assetDescriptor
        ).apply {
            // The details tab is always selected first, whatever the source.
            selectButton(AssetLookupTabHandler.ButtonName.DETAILS)
        }
    }

    private fun bindAsset(
        view: View,
        assetDescriptor: AssetLookupItem,
        savedInstanceState: Bundle?
    ) {
        holder = LayoutHolder(view)

        // The menu button is nullable in the binding, so these calls are skipped when the layout
        // has no such button.
        binding.assetLookupMenuButton?.setOnClickListener(::toggleMenu)
        // Tapping the backdrop hides only the container; the inner menu keeps its visibility until
        // toggleMenu runs.
        holder.menuContainer.setOnClickListener(::hideView)

        populateMenu(holder)

        // Each getter re-reads its own typed item from the arguments or saved state; a source not
        // listed yields an empty string, which skips the network load below.
        val avatarUrl: String? = when (assetDescriptor.assetSource) {
            AssetSource.Item -> getListItem(arguments, savedInstanceState)?.iconUrl
            AssetSource.User -> getUserItem(arguments, savedInstanceState)?.pictureUrl
            AssetSource.Details, AssetSource.NearBy -> getDetailsItem(
                arguments, savedInstanceState
            )?.assetType?.iconUrl

            AssetSource.Policy -> getUserPolicyItem(
                arguments, savedInstanceState
            )?.pictureUrl
            else -> ""
        }

        // The rounded placeholder is shown at once so the avatar is never empty while Picasso
        // loads.
        val bitmapPlaceholder = BitmapFactory.decodeResource(
            resources,
            R.drawable.ic_message_contact_person
        )
        holder.avatar.setImageDrawable(RoundedBitmapDrawableFactory.create(resources, bitmapPlaceholder))

        if (!avatarUrl.isNullOrBlank()) {
            Picasso.get().load(avatarUrl)
                .into(object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        with(holder.avatar) {
                            // A null bitmap passes null here, which clears the avatar instead of
                            // keeping the placeholder.
                            setImageDrawable(bitmap?.toRoundedDrawable(this@AssetLookupFrameworkFragment.resources))
                        }
                    }

                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                        with(holder.avatar) {
                            setImageDrawable(
                                BitmapFactory.decodeResource(
                                    this@AssetLookupFrameworkFragment.resources,
                                    R.drawable.ic_message_contact_person
                                )?.toRoundedDrawable(
                                    this@AssetLookupFrameworkFragment.resources
                                )
                            )
                        }
                    }

                    // Nothing is done before loading, so the placeholder set above stays visible.
                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) = Unit
                }.also { avatarTarget = it })
        } else if (assetDescriptor.assetSource == AssetSource.Policy || assetDescriptor.assetSource == AssetSource.User) {
            holder.avatar.setImageResource(R.drawable.ic_message_contact_person)
        }

        // The display name gets the email or alias in parentheses when present, for example name
        // "Pump 3" with alias "P3" shows "Pump 3 (P3)"; a missing item leaves the text null.
        holder.nameText.text = when (assetDescriptor.assetSource) {
            AssetSource.Item -> getListItem(
                arguments, savedInstanceState
            )?.displayName
            AssetSource.User -> getUserItem(
                arguments, savedInstanceState
            )?.let { item ->
                if (item.email.isNullOrEmpty()) item.displayName
                else "${item.displayName} (${item.email})"
            }
            AssetSource.Details, AssetSource.NearBy -> getDetailsItem(
                arguments, savedInstanceState
            )?.let { item ->
                if (item.assetAlias.isNullOrEmpty()) item.displayName
                else "${item.displayName} (${item.assetAlias})"
            }
            AssetSource.Policy -> getUserPolicyItem(
                arguments, savedInstanceState
            )?.let { item ->
                if (item.email.isNullOrEmpty()) item.displayName
                else "${item.displayName} (${item.email})"
            }
            else -> ""
        }

        // Descriptors that are not AssetLookupDetailsItem cast to null, which counts as blank, so
        // for them only the User and Policy sources hide the menu button.
        if (assetDescriptor.assetSource == AssetSource.Policy ||
            assetDescriptor.assetSource == AssetSource.User ||
            !(assetDescriptor as? AssetLookupDetailsItem)?.assetAlias.isNullOrBlank()
        ) {
            binding.assetLookupMenuButton?.visibility = GONE
        }
    }

    private fun populateMenu(holder: LayoutHolder) {
        // Without an attached activity the menu is left unchanged.
        val activity = activity ?: return
        val permResolver = PermissionProfileResolver()
        with(holder.menu) {
            // Clearing first keeps repeated binding from adding duplicate lines.
            removeAllViews()
            val inflater = activity.layoutInflater
            // Lines without an allowed rule are always shown; the new incident line needs reporter
            // permission.
            menuLines.filter { menuLine -> menuLine.allowed(permResolver) }
                .forEach { menuLine ->
                    inflater.inflate(R.layout.homemade_action_menu_line, this, false).let { menuLn ->
                        val line = menuLn as TextView
                        with(line) {
                            text = StringResolver.getFragmentString(
                                this@AssetLookupFrameworkFragment,
                                menuLine.textResource
                            )
                            setCompoundDrawablesRelativeWithIntrinsicBounds(
                                ContextCompat.getDrawable(
                                    activity,
                                    menuLine.drawableResource
                                ),
                                null,
                                null,
                                null
                            )
                            setOnClickListener { menuLine.onClick() }
                            // TextView has no addView, so this call goes to the enclosing menu
                            // view group from the outer with block.
                            addView(line)
                        }
                    }
                }
        }
    }

    private fun onMissingAsset() {
    }

    /**
     * Container and menu switch together, keyed on the container's current visibility.
     */
    private fun toggleMenu(@Suppress("UNUSED_PARAMETER") v: View) {
        val state = holder.menuContainer.visibility == VISIBLE
        holder.menuContainer.visibility = if (state) GONE else VISIBLE
        holder.menu.visibility = if (state) GONE else VISIBLE
    }

    private fun hideView(v: View) {
        v.visibility = GONE
    }

    /**
     * The same tag names both the fragment and its back stack entry, which is what
     * backStackListener compares against.
     */
    private fun onReport() {
        holder.menuContainer.visibility = GONE

        val reportFragment = AssetLookupReportFragment()
        // Passes the avatar drawable currently shown, whether placeholder or loaded image.
        reportFragment.avatar = holder.avatar.drawable

        fragmentManager?.beginTransaction()
            ?.add(R.id.assetLookupScreenAncestor, reportFragment, "ASSET_LOOKUP_REPORT")
            ?.addToBackStack("ASSET_LOOKUP_REPORT")
            ?.commit()

        // Added after commit; since commit is asynchronous, the listener first sees the report
        // entry on top and keeps the menu state.
        fragmentManager?.addOnBackStackChangedListener(backStackListener)
    }

    private fun onNewIncident() {
        quotaViewModel.getQuotaItem(QuotaRepo.QuotaType.OpenIncident)
            .observe(viewLifecycleOwner, ::onQuotaResult)
    }

    private fun onQuotaResult(quotaItem: QuotaItem?) {
        // A null quota item is treated as having quota left, so reporting proceeds.
        if (quotaItem == null || quotaItem.hasRemaining()) {
            val assetDescriptor = getLookupItem(arguments, savedInstanceState)
            // The lookup item is resolved again from the arguments or the stored saved state.
            assetsViewModel.getAssetDetailsByAssetId(assetDescriptor)
                .observe(viewLifecycleOwner, ::navigateToReporter)
        } else {
            AlertDialog.Builder(requireContext())
                .setTitle(StringResolver.getString(requireContext(), R.string.reporterOutOfQuota))
                .setMessage(StringResolver.getString(requireContext(), R.string.youCanNotReportBecauseYouAreOutOfQuota))
                .create()
                .show()
        }
    }

    private fun navigateToReporter(assetDetailItem: AssetLookupDetailsItem?) {
        // A null details result ends the flow without navigating or hiding the menu.
        assetDetailItem?.run {
            latitude?.let { longitude }

            val extras = Bundle().apply {
                // The whole details item travels as a Gson JSON string, with its id also stored
                // separately as a long.
                putString("Asset", Gson().toJson(assetDetailItem))
                putLong("AssetId", assetId)
            }

            val mainActivity = requireActivity() as AppCompatActivity
            // The navigation callback ignores its arguments.
            Navigators(mainActivity) { _, _, _ -> }.goToScreen(ScreenNames.REPORTER, extras)
            holder.menuContainer.visibility = GONE
        }
    }

    /**
     * A bundle without startCamera counts as false, so the tab bar and action bar are shown.
     */
    private fun onCameraResult(@Suppress("UNUSED_PARAMETER") requestKey: String, bundle: Bundle) {
        val shouldOpenCamera = bundle.getBoolean("startCamera", false)
        with(holder) {
            tabBarHost.visibility = if (shouldOpenCamera) GONE else VISIBLE
            actionBar.visibility = if (shouldOpenCamera) GONE else VISIBLE
        }
    }

    /**
     * Caches the header, menu and chrome views looked up once from the fragment root.
     */
    private class LayoutHolder(view: View) {
        val menu: ViewGroup = view.findViewById(R.id.assetLookupMenu)
        val menuContainer: ViewGroup = view.findViewById(R.id.assetLookupMenuContainer)
        val nameText: TextView = view.findViewById(R.id.assetLookupContentTextName)
        val avatar: ImageView = view.findViewById(R.id.assetLookupContentTextAvatar)
        val tabBarHost: View = view.findViewById(R.id.assetLookupTabBarHost)
        val actionBar: View = view.findViewById(R.id.searchableAssetsActionBar)
    }

    // Hides the menu once the report screen is no longer on top of the back stack
    private val backStackListener: FragmentManager.OnBackStackChangedListener =
        object : FragmentManager.OnBackStackChangedListener {
            // An empty back stack yields a null tag, which also differs from the report tag, so
            // popping the only entry hides the menu and unregisters this listener.
            override fun onBackStackChanged() {
                val entryCount = fragmentManager?.backStackEntryCount
                if (entryCount != null) {
                    val checkTag = fragmentManager
                        ?.takeIf { entryCount > 0 }
                        ?.getBackStackEntryAt(entryCount - 1)
                        ?.name
                    if (checkTag != "ASSET_LOOKUP_REPORT") {
                        holder.menuContainer.visibility = GONE
                        fragmentManager?.removeOnBackStackChangedListener(this)
                    }
                }
            }
        }

    /**
     * A menu entry: icon and text resources, click action, and a permission test that defaults to
     * always allowed.
     */
    data class MenuLine(
        val drawableResource: Int,
        val textResource: Int,
        val onClick: () -> Unit,
        val allowed: (PermissionProfileResolver) -> Boolean = { true }
    )

    /**
     * Built when the fragment is constructed; the method references are bound to this fragment
     * instance.
     */
    private val menuLines = listOf<MenuLine>(
        MenuLine(
            R.drawable.ic_searchable_assets_log_grey,
            R.string.assetLookupLogAsset,
            ::onReport),
        MenuLine(
            R.drawable.ic_searchable_assets_chakalaka_grey,
            R.string.assetLookupNewIncident,
            ::onNewIncident,
            { resolver -> resolver.isReporterPermission })
    )
}
