/*
 * Runs an asset lookup screen that starts on a Compose menu and can switch, through a
 * ViewSwitcher, to a paged list filled from SearchInterface by free-text search or by the nearby
 * listing. Query text, the search button, the IME search action and the menu's lookup entry all
 * lead into runSearch or loadAssetList, which query on looperThread and pass results to
 * Adapter.showResults. Adapter keeps rows in an LRU cache keyed by position and, as rows are
 * drawn, calls back into onRequestMore to load missing pages. The fragment and its handlers share
 * searchTerms, busyState (which hides the Compose menu) and the loading flag. onCreateView may
 * open asset details straight from its arguments; in that case the views are never bound, and
 * every view-dependent step checks for or avoids holder.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.ui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.squareup.picasso.Picasso
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.asset.zenbetix.ui.ZenbeTixActivity
import com.calvelia.nfresponder.apis.features.assetlookup.search.ui.AssetLookUpScreen
import com.calvelia.nfresponder.apis.features.videostream.webrtc.WebRtcLauncher
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDatabase
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDetailsItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupKind
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupListItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupUserItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupUserPolicyItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetSource
import com.calvelia.nfresponder.apis.subsystems.searchableassets.util.SearchInterface
import com.calvelia.nfresponder.apis.ui.arguments.ScreenArguments
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.ui.screens.FragmentLauncher
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import com.calvelia.nfresponder.apis.utils.threading.LooperThread
import app.ui.binding.AssetLookupSearchBinding
import app.dimens.ActivityHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import app.policy3.PolicyCode
import barcode.BarcodeScanner
import util2.StringResolver
import app.time2.TimeFormatter
import videosession.VideoSessionEvents
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

class AssetLookupSearchFragment : CustomArgsFragment(), AssetLookupArguments {

    //region Classes

    private class LayoutHolder(view: View) {
        /**
         * Looks up each view once when the layout is bound; an instance exists only when
         * onCreateView did not open asset details directly.
         */
        val searchView: SearchView = view.findViewById(R.id.assetLookupDetailsSearchView)
        val resultList: ListView = view.findViewById(R.id.assetLookupSearchList)
        val searchButton: ImageButton = view.findViewById(R.id.assetLookupSearchButton)
        val addButton: ImageButton = view.findViewById(R.id.assetLookupSearchAddButton)
        val nearMeLabel: TextView = view.findViewById(R.id.assetsNearMeTextViewInactive)
        val composeView: ComposeView = view.findViewById(R.id.composeView)
        val viewSwitcher: ViewSwitcher = view.findViewById(R.id.assetLookupViewSwitcher)
        val closeContainer: View = view.findViewById(R.id.assetLookupByLocationCloseContainer)
    }

    //endregion

    //region Variables

    private var _binding : AssetLookupSearchBinding? = null
    /**
     * Stays uninitialised when onCreateView returns early after opening details, which is why
     * onViewCreated checks ::holder.isInitialized.
     */
    private lateinit var holder: LayoutHolder

    // True while the lookup screen (composeView) is hidden, i.e. in lookup by location mode or while
    // there is search text; false shows the lookup screen
    private val busyState = MutableStateFlow(false)

    /**
     * Worker that runSearch and loadAssetList post their queries to, so the database search stays
     * off the main thread; it is shut down in onDestroyView.
     */
    private val looperThread by lazy { LooperThread() }

    /**
     * Lazy, so the first access needs the fragment attached to an activity (requireActivity); the
     * same instance serves list searches, nearby loads, page loads and reset.
     */
    private val searchInterface: SearchInterface by lazy {
        AssetLookupDatabase.getOrCreate(requireActivity()).searchInterface
    }

    //endregion

    //region Variables with init-on first access

    private var searchTerms = SearchInterface.SearchTerms()

    /**
     * Created on first use with onRequestMore as its page-loading callback, so the adapter can ask
     * the fragment for more rows while it draws the list.
     */
    private val adapter by lazy { Adapter(requireActivity().layoutInflater, ::onRequestMore) }

    /**
     * Also receives activity results forwarded from onActivityResult, so a scan started in
     * launchQrCodeScanner can complete.
     */
    private val qrScanner by lazy { BarcodeScanner() }

    /**
     * Set in onCreateView before any details or add-asset fragment is opened; every add
     * transaction in this fragment targets this id.
     */
    private var containerId = -1

    /**
     * Injected through Koin and used only by showVideoStream to fetch the connection settings.
     */
    private val videoStreamService: VideoSessionEvents by inject()

    //endregion

    //region Properties

    private val binding : AssetLookupSearchBinding
        get() = _binding!!

    //endregion

    //region Functions

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Must run before the argument handling below, because handleQrCode and openAssetSearch
        // add their fragment into containerId. A container with a positive id is used as it is;
        // otherwise the container, if any, is given the camera module's fragment_container id, and
        // that id is used.
        containerId = if (container != null && container.id > 0) {
            container.id
        }else {
            container?.id = com.belrorix.android.camera.R.id.fragment_container
            com.belrorix.android.camera.R.id.fragment_container
        }

        // Captured here for the add-asset dialog, which needs a FragmentActivity to build its
        // AlertDialog.
        val hostActivity = requireActivity()

        // Skip Asset Lookup and go directly to details if scanned a direct link to specific asset
        var launchedAssetDetails = when(val args = ScreenArguments.restoreArgsFrom(arguments)) {
            is ScreenArguments.QrCodeSearch -> handleQrCode(args.searchString)
            is ScreenArguments.AssetSearch -> openAssetSearch(args.searchString)
            else -> false
        }

        // Inflated even when details were opened, so a root view can always be returned; _binding
        // becomes non-null here.
        _binding = AssetLookupSearchBinding.inflate(layoutInflater, container, false)

        // The details fragment now covers this one, so no listeners, adapter or Compose content
        // are set up and holder stays uninitialised.
        if(launchedAssetDetails) {
            return binding.root
        }

        // Bind the views of the layout
        holder = LayoutHolder(binding.root)

        // All view wiring happens inside this block, so `this@AssetLookupSearchFragment` is used
        // wherever the fragment itself, not the holder, is meant.
        holder.apply {
            resultList.adapter = adapter
            // A tap opens the details tabs for the adapter row at that position, looked up through
            // Adapter.getItem.
            resultList.onItemClickListener =
                AdapterView.OnItemClickListener { parent: AdapterView<*>, view: View, pos: Int, id: Long ->
                    onItemClick(this@AssetLookupSearchFragment, parent, view, pos, id)
                }

            setupSearchView()
            // Runs after setupSearchView, so this resolved hint replaces the one set at the end of
            // setupSearchView.
            searchView.queryHint = StringResolver.resolveFor(this@AssetLookupSearchFragment, R.string.assetLookupSearchHint)
            nearMeLabel.text = StringResolver.resolveFor(this@AssetLookupSearchFragment, R.string.assetsNearMe)

            searchButton.isEnabled = true
            // The search button is shown only when third-party asset search is allowed; the same
            // check also decides which icon it gets.
            searchButton.visibility = if (PermissionProfileResolver().is3rdAssetSearchAllowed()) View.VISIBLE else View.GONE
            searchButton.setImageResource(if (PermissionProfileResolver().is3rdAssetSearchAllowed()) {
                R.drawable.ic_search_grey
            }
            else {
                R.drawable.ic_search_white
            })

            // Show AssetLookUpScreen initially (default mode)
            composeView.visibility = View.VISIBLE
            // Each menu entry maps to one fragment method; the asset lookup entry calls
            // resetSearch, which switches the ViewSwitcher to the result list and starts the
            // nearby listing.
            composeView.setContent {
                AssetLookUpScreen(
                    onVideoStreamClick = { showVideoStream() },
                    onZenbeTixClick = { openZenbeTix() },
                    onAssetLookUpClick = { resetSearch() },
                    onQrCodeClick = { launchQrCodeScanner() },
                    onExternalDatabaseClick = { showNotImplemented() }
                )
            }


            // Reverses resetSearch: back to the first ViewSwitcher child with the Compose menu
            // visible and an empty list.
            closeContainer.setOnClickListener { onNearbyCloseClick(this@AssetLookupSearchFragment, it) }

            searchButton.setOnClickListener { onSearchButtonClick(this@AssetLookupSearchFragment, it) }


            // The add button is visible only when the permission profile allows adding or editing
            // assets; the tap opens the asset-type dialog.
            addButton.apply {
                visibility = if (PermissionProfileResolver().isAllowAddOrEditAsset()){
                    View.VISIBLE
                } else {
                    View.GONE
                }
                setOnClickListener {  showAddAssetDialog(hostActivity, this@AssetLookupSearchFragment, it) }
            }
        }

        return binding.root
    }





    /**
     * Wires the SearchView: the IME search action runs a free search, and typed text runs a
     * debounced search. It also clears the plate background. Called only after holder has been
     * bound.
     */
    private fun setupSearchView() {


        holder.searchView.apply {

            // Looks up the framework id of the SearchView's inner text field by name, so the
            // editor action listener can be put on it.
            val searchEditFrameId = context.resources.getIdentifier("android:id/search_src_text", null, null)

            val searchEditText : EditText = findViewById(searchEditFrameId)

            imeOptions = EditorInfo.IME_ACTION_SEARCH


            // Runs a free-text search only for IME_ACTION_SEARCH and only when third-party asset
            // search is allowed. The lambda returns true for every action, so the editor's default
            // handling never runs.
            searchEditText.setOnEditorActionListener { _, actionId, _ ->

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(PermissionProfileResolver().is3rdAssetSearchAllowed()) {
                        holder.searchButton.isEnabled = false

                        // The query is read through the binding and saved in searchTerms, so later
                        // page loads and highlighting use the same term.
                        searchTerms = SearchInterface.SearchTerms(binding.assetLookupDetailsSearchView.query.toString())

                        // isFreeSearch is true here; the results reach the adapter through
                        // onSearchResult.
                        runSearch(searchTerms, true) {

                            onSearchResult(this@AssetLookupSearchFragment, it)

                        }

                        holder.searchButton.isEnabled = true
                    }
                }

                true
            }

            setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                // One Handler on the main looper per listener; only its pending callbacks are
                // removed, which lets the next keystroke replace a scheduled search.
                private val handler = Handler(Looper.getMainLooper()) // For debouncing

                // Returning true marks the submit as handled, so SearchView does nothing further;
                // searches come from the editor action, the button and typing.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {

                    // Enable search button as the user types
                    holder.searchButton.apply {
                        // Any non-empty text enables the button and turns its icon blue; for
                        // example "a" enables it but is still too short for the automatic search
                        // below.
                        isEnabled = newText != null && newText.isNotEmpty() && newText.length >= 1
                        setImageResource(if (isEnabled) R.drawable.ic_search_blue else R.drawable.ic_search_grey)
                    }

                    // Search only from 3 characters on
                    if (newText != null && newText.length >= 3) {
                        // Debounce the search (300ms delay)
                        handler.removeCallbacksAndMessages(null)
                        // Each keystroke removes the callback scheduled before it, so only text
                        // left unchanged for 300 ms is searched. Typing "pum" quickly therefore
                        // causes a single search for "pum", and deleting back to "pu" cancels it
                        // and empties the list.
                        handler.postDelayed({ searchWithText(this@AssetLookupSearchFragment, newText) }, 300)
                    }
                    else {
                        // If the search text is less than 3 characters, show empty results
                        adapter.showResults(searchTerms.searchTerm, SearchInterface.SearchResults())

                        // Cancel any scheduled search tasks
                        handler.removeCallbacksAndMessages(null)

                        // Hide the spinner in case a search was running
                        setBusy(false)
                    }

                    // Update 'busyState' based on the query length
                    busyState.update { newText != null && newText.isNotEmpty() && newText.length >= 1 }

                    // Returning true tells SearchView the change has been handled.
                    return true
                }

                // Stores the typed text as the current terms before searching, so page loads from
                // onRequestMore continue the same query; isFreeSearch is false for this path.
                private fun searchWithText(fragment: AssetLookupSearchFragment, text: String) {
                    fragment.searchTerms = SearchInterface.SearchTerms(text)
                    fragment.runSearch(fragment.searchTerms, false) {
                        showResults(fragment, it)
                    }
                }

                // Highlights with the fragment's current term, which the next search may already
                // have replaced.
                private fun showResults(fragment: AssetLookupSearchFragment, results: SearchInterface.SearchResults) {
                    fragment.adapter.showResults(fragment.searchTerms.searchTerm, results)
                }
            })

            queryHint = str(R.string.assetLookupSearchHint)
            //
            // Remove the background (underline) of the search plate
            //
            val id = context.resources.getIdentifier("android:id/search_plate", null, null)
            // getIdentifier returns 0 when no resource has that name, so the plate is only looked
            // up and made transparent when the id exists.
            if (id != 0) {
                val plate = findViewById<View>(id)
                plate?.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    // Function to handle item click
    private fun onItemClick(
        fragment: AssetLookupSearchFragment,
        adapterView: AdapterView<*>,
        view: View,
        position: Int,
        id: Long
    ) {
        // getItem may return an empty AssetLookupListItem placeholder for a row not yet cached,
        // and may itself start a page request.
        fragment.openAssetLookupTabs(fragment.containerId, fragment.adapter.getItem(position))
    }

    private fun launchQrCodeScanner() {
        // The scan runs in a main-thread coroutine. Its result goes to handleQrCode, whose Boolean
        // is not used here.
        launchOnMain {
            val code = qrScanner.scan(this@AssetLookupSearchFragment)
            handleQrCode(code)
        }
    }

    /** Ensure that this code is called on the UI-thread if you change it! */
    private fun setBusy(busy: Boolean) {
        // Safe to call from looperThread: the spinner change is handed to JobManager.runMain, and
        // setSpinnerVisible does nothing once the view is gone.
        JobManager.runMain { setSpinnerVisible(this, busy) }
    }

    private fun handleQrCode(qrCode: String): Boolean {
        // A blank code becomes null and is never parsed, so it returns false.
        val parsed = qrCode.ifBlank { null }?.let { PolicyCode.parse(it) }

        // Only a D1Code opens details: a user policy item for the code's user id, marked with the
        // Policy source. Every other parse result returns false.
        if (parsed is PolicyCode.D1Code) {
            var assetLookupItem: AssetLookupItem = AssetLookupUserPolicyItem(parsed.getUserId())
            assetLookupItem.assetSource = AssetSource.Policy
            val fragment = openAssetLookupTabs(containerId, assetLookupItem)

            // When the details fragment is destroyed, this fragment calls finishFragment, so
            // backing out of details opened from a code also leaves this screen.
            fragment?.lifecycle?.addObserver(object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun onDelete() {
                    finishFragment()
                }
            })
            // True only when a fragment manager was available and the details were added;
            // onCreateView uses this to skip binding its views.
            return fragment != null
        }

        return false
    }

    private fun runSearch(
        searchTerms: SearchInterface.SearchTerms,
        //true if this is a search by general free-text search, false if we're loading "assets near me" page automatically after reset
        isFreeSearch : Boolean,
        onDone: (SearchInterface.SearchResults) -> Unit
    ) {
        // cleanup runs before each post, ahead of the new query. The query, the busy toggles and
        // onDone all run on looperThread, so onDone callers route UI work through
        // Adapter.showResults.
        looperThread.cleanup()
        looperThread.post {
            setBusy(true)
            // Only the first page is fetched here: 0 until 30 covers rows 0 to 29. Further rows
            // come from onRequestMore as the list scrolls.
            onDone(searchInterface.searchAssets(searchTerms, 0 until 30, isFreeSearch))
            setBusy(false)
        }
    }

    /**
     * Same flow as runSearch but lists nearby assets and takes no search terms; its only caller,
     * resetSearch, passes true.
     */
    private fun loadAssetList (isFreeSearch: Boolean, onDone: (SearchInterface.SearchResults) -> Unit) {
        looperThread.cleanup()
        looperThread.post {
            setBusy(true)
            // Also limited to rows 0 to 29; later rows load through onRequestMore, which queries
            // with searchAssets and the current searchTerms.
            onDone(searchInterface.searchNearby(0 until 30, isFreeSearch))
            setBusy(false)
        }
    }



    //endregion

    //region Fields

    private val resultListener = object : FragmentLauncher {

        // Handed weakly to AssetLookupAddAssetFragment in showAddAssetDialog. Every call, whatever
        // its type and arguments, resets the search state on the main thread.
        override fun onFragmentInteraction(fragment: Fragment, type: String, arguments: Bundle?) {
            JobManager.runMain { resetAndSearch(this@AssetLookupSearchFragment) }
        }

        // Resets SearchInterface, empties the list, then reruns the last saved searchTerms as a
        // non-free search so the list shows current data.
        private fun resetAndSearch(fragment: AssetLookupSearchFragment) {
            fragment.searchInterface.reset()
            fragment.adapter.showResults("", SearchInterface.SearchResults())
            fragment.runSearch(fragment.searchTerms, false) { onSearchDone(fragment, it) }
        }

        private fun onSearchDone(fragment: AssetLookupSearchFragment, result: SearchInterface.SearchResults) {
            fragment.adapter.showResults(
                fragment.searchTerms.searchTerm,
                result,
            )
        }

    }

    /**
     * Set while onRequestMore is loading a page. compareAndSet lets only one page load run;
     * requests made meanwhile are dropped and are repeated when rows are drawn again.
     */
    private val loading = AtomicBoolean(false)

    //endregion

    //region Classes

    private class Adapter(private val inflater: LayoutInflater, private val onRequestMore: (IntRange, Adapter) -> Unit) : BaseAdapter() {

        // Row count reported to the ListView; it comes from totalResults, so it can exceed the
        // number of cached rows.
        private var totalCount = 0
        // Maps row position to item and holds at most 1000 rows. Rows that are evicted become
        // uncached and are requested again when scrolled back into view.
        private val cache = LruCache<Int, AssetLookupItem>(1000)
        // Term stored with each result set and used by bindListItem to highlight the name and
        // email.
        private var searchTerm = ""
        private val picasso = Picasso.get()
        // Up to two decimals with trailing zeros dropped, for example 2.50 becomes "2.5".
        private val distanceFormat = DecimalFormat("#.##")

        companion object {
            // Checks only the row 6 before the position (not below 0) and the row 6 after it (not
            // above the last row). For example, with 30 rows and position 27, rows 21 and 29 are
            // checked; a page is requested if either is missing.
            private fun isNearUnloaded(adapter: Adapter, position: Int) : Boolean{
                return adapter.cache[max(0, position - 6)] == null || adapter.cache[
                        min(
                            adapter.totalCount - 1,
                            position + 6
                        )
                ] == null
            }

            // Replaces the whole result set. Rows from 0 to results.lastIndex are cached, while
            // getCount reports totalResults. For example, 30 results with totalResults 120 give
            // 120 list rows, of which rows 30 to 119 load on demand.
            private fun applyResults(
                adapter: Adapter,
                values: SearchInterface.SearchResults,
                searchTerm: String
            ) {
                adapter.cache.evictAll()
                adapter.totalCount = values.totalResults
                adapter.cachePage(values, 0..values.results.lastIndex)
                adapter.searchTerm = searchTerm
                adapter.notifyDataSetChanged()
            }
        }

        // Reuses the Holder kept in the row's tag when the view is recycled; a newly inflated row
        // gets a Holder built from its views and stored in its tag.
        private fun obtainListHolder(convertView: View?, parent: ViewGroup?) : Holder? {
            return (convertView ?:
                // Inflate layout if it does not exist
                inflater.inflate(
                    R.layout.asset_lookup_search_line,
                    parent,
                    false
                ) ?: return null).let {
                (it.tag as? Holder) ?:
                    Holder(
                        it,
                        it.findViewById(R.id.assetLookupSearchLineAvatar),
                        it.findViewById(R.id.assetLookupSearchLineCaption),
                        it.findViewById(R.id.assetLookupSearchLineEmail),
                        it.findViewById(R.id.assetLookupSearchLineLastSeen),
                        it.findViewById(R.id.assetLookupSearchLineHasLocationSeparator),
                        it.findViewById(R.id.assetLookupSearchLineHasLocation)
                    ).apply {
                        it.tag = this
                    }
            }
        }

        // Same reuse scheme as obtainListHolder but with the nearby-row layout and NearByHolder.
        private fun obtainNearByHolder(convertView: View?, parent: ViewGroup?) : NearByHolder? {
            return (convertView ?:
                    // Inflate layout if it does not exist
                inflater.inflate(
                    R.layout.asset_lookup_near_by_line,
                    parent,
                    false
                ) ?: return null).let {
                (it.tag as? NearByHolder) ?:
                NearByHolder(
                    it,
                    it.findViewById(R.id.assetLookupSearchLineAvatar),
                    it.findViewById(R.id.assetLookupSearchLineCaption),
                    it.findViewById(R.id.assetLookupSearchStatusIcon),
                    it.findViewById(R.id.assetLookupSearchDistance)
                ).apply {
                    it.tag = this
                }
            }
        }

        // The input is divided by 1000 for kilometres or by 1609.344 for miles, so it is treated
        // as metres. For example, 2500 gives "2.5" in the kilometre format, or "1.55" in the miles
        // format.
        private fun formatDistance(distance: Double): String {
            return when {
                // -999 marks an unknown distance
                distance == -999.0 -> "-"

                // If ConfigurationStore has a specific value at index 76, use miles
                ConfigurationStore.instance.orgConfigs[76] == "1" ->
                    String.format(
                        StringResolver.resolve(inflater.context, R.string.decMiles),
                        distanceFormat.format(distance / 1609.344)
                    )

                // Default: Use kilometers
                else -> String.format(
                    StringResolver.resolve(inflater.context, R.string.decKilometers),
                    distanceFormat.format(distance / 1000)
                )
            }
        }

        // Cancelling the Picasso request on a row without an icon keeps a recycled row from later
        // showing the previous item's image.
        private fun bindListItem(convertView: View?, parent: ViewGroup?, item: AssetLookupListItem):View? {
            val holder = obtainListHolder(convertView, parent) ?: return null

            if(item.iconUrl.isNotBlank()) {
                picasso
                    .load(item.iconUrl)
                    .into(holder.avatar)
            } else {
                picasso.cancelRequest(holder.avatar)
                holder.avatar.setImageDrawable(null)
            }

            // Name and email are highlighted at the first case-insensitive match of the stored
            // term; a blank email hides the email line.
            holder.caption.text = item.displayName.highlightText(searchTerm)

            holder.emailView.text = item.displayEmail.highlightText(searchTerm)
            holder.emailView.visibility =
                if(holder.emailView.text.isNotBlank()) View.VISIBLE else View.GONE

            // Location views are always hidden, because a recycled row may come from another item.
            holder.hasLocation.visibility = View.GONE
            holder.hasLocationSeparator.visibility = View.GONE

            // Without a parent view there is no context to format with, so the last-seen text is
            // left empty.
            holder.lastSeen.text =
                parent
                    ?.context
                    ?.let { TimeFormatter.formatTimeAgoInParens(it, item.getLastActiveTimeMillis()) }
                    ?: ""

            return holder.mainView
        }

        // Nearby rows show name plus time-ago in the caption, the formatted distance, and a status
        // icon chosen by item.status.
        private fun bindDetailsItem(convertView: View?, parent: ViewGroup?, item: AssetLookupDetailsItem) : View? {

            val holder = obtainNearByHolder(convertView, parent) ?: return null
            val iconUrl = item.assetType?.iconUrl
            if (!iconUrl.isNullOrBlank()) {
                picasso
                    .load(iconUrl)
                    .into(holder.avatar)
            } else {
                picasso.cancelRequest(holder.avatar)
                holder.avatar.setImageDrawable(null)
            }

            holder.caption.text = item.displayName + " " + (parent
                ?.context
                ?.let {
                    TimeFormatter.formatTimeAgoInParens(it, item.getLastActiveTimeMillis()) } ?: "")

            holder.distance.text = formatDistance(item.distance)
            // Status 0, 1 and 2 select the fully, not and partially operational icons; any other
            // value gets a transparent background drawable.
            when(item.status) {
                0 -> holder.status.setImageResource(R.drawable.ic_status_fully_operational)
                1 -> holder.status.setImageResource(R.drawable.ic_status_not_operational)
                2 -> holder.status.setImageResource(R.drawable.ic_status_partially_operational)
                else -> holder.status.setImageResource(R.drawable.transparent_button_background)
            }

            return holder.mainView
        }

        // Uses the list-row layout without highlighting. The last-seen text comes from
        // lastLocationDateTime through formatTimeAgo rather than formatTimeAgoInParens.
        private fun bindUserItem(convertView: View?, parent: ViewGroup?, item: AssetLookupUserItem):View? {
            val holder = obtainListHolder(convertView, parent) ?: return null

            if(!item.pictureUrl.isNullOrBlank()) {
                picasso
                    .load(item.pictureUrl!!)
                    .into(holder.avatar)
            } else {
                picasso.cancelRequest(holder.avatar)
                holder.avatar.setImageDrawable(null)
            }

            holder.caption.text = item.displayName

            holder.emailView.text = item.email

            holder.lastSeen.text =
                parent
                    ?.context
                    ?.let {
                        TimeFormatter.formatTimeAgo(
                            it,
                            item.lastLocationDateTime
                        )
                    } ?: ""

            holder.hasLocation.visibility = View.GONE
            holder.hasLocationSeparator.visibility = View.GONE

            return holder.mainView
        }

        // Binds a policy user row the same way as bindUserItem, but from an
        // AssetLookupUserPolicyItem.
        private fun bindUserPolicyItem(convertView: View?, parent: ViewGroup?, item: AssetLookupUserPolicyItem):View? {
            val holder = obtainListHolder(convertView, parent) ?: return null

            if(!item.pictureUrl.isNullOrBlank()) {
                picasso
                    .load(item.pictureUrl!!)
                    .into(holder.avatar)
            } else {
                picasso.cancelRequest(holder.avatar)
                holder.avatar.setImageDrawable(null)
            }

            holder.caption.text = item.displayName

            holder.emailView.text = item.email

            holder.lastSeen.text =
                parent
                    ?.context
                    ?.let {
                        TimeFormatter.formatTimeAgo(
                            it,
                            item.lastLocationDateTime
                        )
                    } ?: ""

            holder.hasLocation.visibility = View.GONE
            holder.hasLocationSeparator.visibility = View.GONE

            return holder.mainView
        }

        // Looks for the first uncached row within rangeSize - 1 rows either side of the position,
        // then returns up to rangeSize rows from there. For example, with 100 rows, rows 0 to 29
        // cached and position 25, the scan covers 0 to 54, finds 30, and returns 30 to 59. If
        // every scanned row is cached, the range is EMPTY and nothing is requested.
        private fun findUnloadedRange(position: Int, rangeSize: Int = 30) : IntRange {
            var start = -1
            for (i in max(0, position - rangeSize + 1) .. min(totalCount -1, position + rangeSize - 1)) {
                if(cache[i] == null) {
                    start = i
                    break
                }
            }

            return if(start >= 0) {
                start..min(totalCount - 1, start + rangeSize - 1)
            }
            else {
                IntRange.EMPTY
            }
        }

        // Only the first case-insensitive occurrence gets the background span; text without a
        // match is returned unstyled.
        private fun String.highlightText(searchTerm: String): SpannableString {
            val pos = indexOf(searchTerm, startIndex = 0, ignoreCase = true)
            return SpannableString(this).apply {
                if (pos >= 0) {
                    setSpan(
                        BackgroundColorSpan(0x3053D2A5),
                        pos,
                        pos + searchTerm.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }

        // Item i is stored at belongToIndices.first + i. If fewer items than the range length come
        // back, the remaining rows stay uncached and can be requested again.
        fun cachePage(values: SearchInterface.SearchResults, belongToIndices : IntRange) {
            values.results.forEachIndexed { index, item ->
                cache.put(belongToIndices.first + index, item)
            }
        }

        // When the row or the rows 6 on either side are not cached, a page load is requested. A
        // cached item is returned; an uncached row gets an empty AssetLookupListItem until
        // notifyDataSetChanged redraws the row.
        override fun getItem(position: Int): AssetLookupItem {
            val item = cache[position]
            if(item != null && !isNearUnloaded(this, position)) {
                return item
            }
            else {
                val range = findUnloadedRange(position)
                if(!range.isEmpty())
                    onRequestMore(range, this)
                // Return the cached item, else a temporary item
                return item ?: AssetLookupListItem()
            }
        }

        // Row position serves as the id, so ids change whenever a new result set is applied.
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        // A recycled view is passed on only when its tag holds the holder type this item needs;
        // otherwise a fresh row is inflated. Item types not listed here produce null.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            return when (val item = getItem(position)) {
                is AssetLookupDetailsItem -> bindDetailsItem(convertView?.takeIf { it.tag is NearByHolder }, parent, item)
                is AssetLookupListItem -> bindListItem(convertView?.takeIf { it.tag is Holder }, parent, item)
                is AssetLookupUserItem -> bindUserItem(convertView?.takeIf { it.tag is Holder }, parent, item)
                is AssetLookupUserPolicyItem -> bindUserPolicyItem(convertView?.takeIf { it.tag is Holder }, parent, item)
                else -> null
            }
        }

        // Can be called from looperThread; the cache and the count are changed only inside the
        // runMain block.
        fun showResults(searchTerm: String, values: SearchInterface.SearchResults) {
            // Ensure cache updates and UI refresh happen on the main thread.
            JobManager.runMain { applyResults(this, values, searchTerm) }
        }

        // Counting totalResults instead of cached rows lets the list scroll into rows that getItem
        // has yet to load.
        override fun getCount(): Int {
            return totalCount
        }

        // Stored in the view tag of list rows; getView uses the tag type to tell these rows from
        // nearby rows.
        data class Holder(
            val mainView: View,
            val avatar: ImageView,
            val caption: TextView,
            val emailView: TextView,
            val lastSeen: TextView,
            val hasLocationSeparator: View,
            val hasLocation: ImageView
        )

        // Holder for nearby rows, which have a status icon and distance instead of the email,
        // last-seen and location views.
        data class NearByHolder(
            val mainView: View,
            val avatar: ImageView,
            val caption: TextView,
            val status: ImageView,
            val distance: TextView
        )
    }


    //endregion

    //region Functions

    private fun openAssetLookupTabs(containerId: Int, assetLookupItem: AssetLookupItem): AssetLookupFrameworkFragment? {
        // arguments must be set before setItem writes into them. Returns null, opening
        // nothing, when fragmentManager is null.
        val assetLookupTabsFragment = AssetLookupFrameworkFragment()

        // The Bundle must exist first, because setItem writes the item into the fragment's
        // arguments.
        assetLookupTabsFragment.arguments = Bundle()

        AssetLookupArguments.ArgumentReaders.setItem(this, assetLookupTabsFragment.arguments, assetLookupItem)

        ActivityHelper.prepare(activity)
        // When the fragment manager is null, nothing is added and null is returned, which callers
        // treat as "not opened".
        val fragmentManager = fragmentManager ?: return null
        // add, not replace, keeps this fragment under the details. The named back-stack entry lets
        // Back pop the details and show this screen again.
        fragmentManager
            .beginTransaction()
            .add(
                containerId,
                assetLookupTabsFragment,
                "ASSET_LOOKUP_TABS"
            )
            .addToBackStack("ASSET_LOOKUP_TABS")
            .commit()
        return assetLookupTabsFragment
    }

    /**
     * Called from getItem while rows are drawn on the main thread. The page query runs on
     * Dispatchers.IO with the current searchTerms, and the result is cached at the requested
     * indices.
     */
    private fun onRequestMore(indices : IntRange, adapter: Adapter) {
        if(loading.compareAndSet(false, true)) {

            setBusy(true)
            lifecycleScope.launch(Dispatchers.Main) {
                try {
                    // Page load failures are swallowed, so the spinner and the loading flag below
                    // are always reset.
                    adapter.cachePage(withContext(Dispatchers.IO) { searchInterface.searchAssets(searchTerms, indices) }, indices)
                } catch (e: Exception) {
                    // A failed page load is ignored
                }
                // Reset the spinner and the loading flag
                setBusy(false)
                // The flag is cleared before notifyDataSetChanged, so the redraw can request the
                // next missing page right away.
                loading.set(false)
                // Notify the adapter to update the UI
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Empties the list, clears the query text, starts the nearby listing and switches the
     * ViewSwitcher to the result list.
     */
    private fun resetSearch() {
        adapter.showResults(searchTerms.searchTerm, SearchInterface.SearchResults())
        // With a non-empty query, setQuery runs onQueryTextChange with empty text, which sets
        // busyState to false. The update at the end of this method sets it back to true so the
        // Compose menu stays hidden.
        binding.assetLookupDetailsSearchView.setQuery("", false)
        loadAssetList(true) {
            onAssetListResult(this, it)

        }
        // Moves to the next ViewSwitcher child; onNearbyCloseClick goes back with showPrevious.
        holder.viewSwitcher.showNext()
        busyState.update { true }
    }

    private fun showNotImplemented() {
        Toast.makeText(requireContext(), "External Database is not implemented yet", Toast.LENGTH_SHORT).show()
    }

    private fun openZenbeTix() {
        ZenbeTixActivity.start(requireActivity())
    }

    private fun showVideoStream() {
        // The dialog cannot be cancelled by the user, so it closes only through the dismiss calls
        // in the success and failure branches.
        val loadingDialog = ProgressDialog(requireContext()).apply {
            setMessage("Connecting to video stream...")
            setCancelable(false)
        }
        loadingDialog.show()

        // Runs in lifecycleScope, so the work is tied to this fragment's lifecycle. Any exception
        // from fetching the connection or launching the stream closes the progress dialog and
        // shows the failure dialog.
        lifecycleScope.launch {
            try {
                val config = videoStreamService.getMtxVideoConnection()
                loadingDialog.dismiss()
                WebRtcLauncher.launch(
                    requireContext(),
                    config.webRtcUrl,
                    config.username,
                    config.password
                )
            } catch (e: Exception) {
                loadingDialog.dismiss()
                androidx.appcompat.app.AlertDialog.Builder(requireContext())
                    .setTitle("Connection Failed")
                    .setMessage("Failed to connect to video stream. Please try again.")
                    .setPositiveButton("OK") { d, _ -> d.dismiss() }
                    .setCancelable(false)
                    .show()
            }
        }
    }

    /**
     * assetId must be a decimal number, because toLong throws NumberFormatException for any other
     * text. The details open the same way as for a QR code, including finishing this fragment when
     * they are destroyed.
     */
    private fun openAssetSearch(assetId: String) : Boolean {
        // Open the details of the asset with the given id
        val assetLookupItem: AssetLookupItem = AssetLookupListItem()
        assetLookupItem.assetId = assetId.toLong()

        val fragment = openAssetLookupTabs(containerId, assetLookupItem)

        fragment?.lifecycle?.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDelete() {
                finishFragment()
            }
        })
        return fragment != null
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forwards every activity result to the scanner, which can then complete a scan started in
        // launchQrCodeScanner.
        qrScanner.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroyView() {
        // The worker is stopped before the view is torn down; after _binding is cleared, the
        // binding getter throws if it is used again.
        looperThread.shutdown()

        super.onDestroyView()

        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // flowWithLifecycle collects only while the lifecycle is at least STARTED. As a StateFlow,
        // busyState replays its current value each time collection restarts.
        busyState
            .flowWithLifecycle(lifecycle)
            .onEach { busy ->
                // The views are not bound when the asset details were opened directly
                if (::holder.isInitialized) {
                    holder.composeView.visibility = if (busy) View.GONE else View.VISIBLE
                }
            }
            .launchIn(lifecycleScope)

    }

    //endregion

    companion object {

        //region Functions

        private fun setSpinnerVisible(fragment: AssetLookupSearchFragment, visible: Boolean) {

            // Uses fragment.view, so after the view is destroyed the lookup returns null and
            // nothing changes.
            fragment.view?.findViewById<View>(R.id.assetLookupDetailsSearchSpinner)?.visibility = if (visible) View.VISIBLE else View.GONE
        }

        /**
         * Does nothing when the query is empty. Otherwise the new terms are saved in searchTerms
         * before a free-text search runs, so later page loads use the same query.
         */
        private fun onSearchButtonClick(self: AssetLookupSearchFragment, view: View) {
            // Do the search if there is a search text on it
            if(self.binding.assetLookupDetailsSearchView.query.toString().isNotEmpty()) {
                view.isEnabled = false
                self.runSearch(SearchInterface.SearchTerms(self.binding.assetLookupDetailsSearchView.query.toString()).also {
                   self.searchTerms = it
                }, true) {
                    onSearchResult(self, it)
                }
                view.isEnabled = true
            }
        }

        /**
         * Results are shown with the term current at the time they arrive.
         */
        private fun onSearchResult(fragment: AssetLookupSearchFragment, results : SearchInterface.SearchResults) {
            fragment.adapter.showResults(fragment.searchTerms.searchTerm, results)
        }

        private fun onAssetListResult(fragment: AssetLookupSearchFragment, results : SearchInterface.SearchResults) {
            fragment.adapter.showResults(fragment.searchTerms.searchTerm, results)
        }

        /**
         * Reverses resetSearch: shows the previous ViewSwitcher child and the Compose menu,
         * empties the list, and sets busyState to false.
         */
        private fun onNearbyCloseClick(self: AssetLookupSearchFragment, view: View) {
            self.holder.viewSwitcher.showPrevious()
            self.holder.composeView.visibility = View.VISIBLE
            self.adapter.showResults(self.searchTerms.searchTerm, SearchInterface.SearchResults())
            self.busyState.update { false }
        }

        private fun showAddAssetDialog(activity: FragmentActivity, self: AssetLookupSearchFragment, view: View) {

            // The button is disabled while the dialog is open and enabled again on selection,
            // dismiss or cancel, so it cannot open two dialogs.
            view.isEnabled = false

            // The options are string resource ids; the dialog shows their resolved text, and the
            // tapped index maps back to the id.
            val options = arrayOf(R.string.assetLookupAddPeople, R.string.assetLookupAddObject)

            val dialog = AlertDialog.Builder(activity)
                .setTitle(StringResolver.resolveFor(self, R.string.assetLookupWhichAssetDialogueTitle))
                .setItems(options.map { StringResolver.resolveFor(self, it) }.toTypedArray())
                    { _, which ->
                        view.isEnabled = true
                        // Each of the two options maps to an asset kind; an unmapped id leaves the
                        // handler without opening anything.
                        val assetType =
                            when (options[which]) {
                                R.string.assetLookupAddPeople -> AssetLookupKind.CONTACT
                                R.string.assetLookupAddObject -> AssetLookupKind.OBJECT
                                else -> null
                            } ?: return@setItems

                        val addAssetFragment = AssetLookupAddAssetFragment()

                        // The kind's index is passed under the "Type" key of the add fragment's
                        // arguments.
                        addAssetFragment.arguments = Bundle().apply { putInt("Type", assetType.index) }
                        // The listener is held through a WeakReference; any interaction it
                        // receives resets the list and reruns the search.
                        addAssetFragment.setCustomArgs("ASSET_LOOKUP_ADD", WeakReference(self.resultListener))

                        // Without a fragment manager, nothing is opened; otherwise the add screen
                        // goes over containerId with its own back-stack entry.
                        val fragmentManager = self.fragmentManager ?: return@setItems
                        fragmentManager
                            .beginTransaction()
                            .add(self.containerId, addAssetFragment, "ASSET_LOOKUP_ADD")
                            .addToBackStack("ASSET_LOOKUP_ADD").commit()
                    }
                .setOnDismissListener { view.isEnabled = true }
                .setOnCancelListener { view.isEnabled = true }

            dialog.show()
        }

        //endregion

    }
}
