/*
 * Runs a dashboard screen made of a task list, a map area that shrinks and grows with list
 * scrolling, a buttons bar with badge counts, a user info bar, and SOS and count bars.
 * onCreateView builds the adapter, buttons bar and custom layout manager, and registers listeners
 * with DashboardDataStore, ConfigurationStore, IncidentChangeRegistrar, the push dispatcher and
 * the back stack; onDestroyView removes them again, while the config listeners follow
 * onResume/onPause. Refreshes pass through refreshData, which hops to the main thread on the
 * view's coroutine scope, re-reads the user info and asks mapDataFetcher for tasks. Tasks then
 * come back through OnDataReadyListener into the adapter and badges. The mapExpanded flag is
 * shared by the layout manager, setMapRetracted and the count bar, and isOutsideLifecycle guards
 * callbacks that may arrive after the view is gone.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.policies.ui.CustomPendingPolicyView
import com.calvelia.nfresponder.apis.features.quota.presentation.QuotaViewModel
import com.calvelia.nfresponder.apis.features.quota.repo.QuotaRepo
import com.calvelia.nfresponder.apis.features.updates.repo.UserUpdateRepo
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.dashboard.DashboardDataStore
import com.calvelia.nfresponder.apis.model.dashboard.MapDataFetcher
import com.calvelia.nfresponder.apis.model.dashboard.data_structs.TaskDescriptor
import com.calvelia.nfresponder.apis.model.mission.IncidentChangeRegistrar
import com.calvelia.nfresponder.apis.model.panic.PanicModel
import com.calvelia.nfresponder.apis.model.panic.PanicState
import com.calvelia.nfresponder.apis.model.pushnotifications.GenericPushPayload
import com.calvelia.nfresponder.apis.model.pushnotifications.GenericPushType
import com.calvelia.nfresponder.apis.model.pushnotifications.PNData
import com.calvelia.nfresponder.apis.model.pushnotifications.PushListener
import com.calvelia.nfresponder.apis.model.pushnotifications.PushDispatcher
import com.calvelia.nfresponder.apis.service.location.LocationSyncService
import com.calvelia.nfresponder.apis.service.ptt.PttService
import com.calvelia.nfresponder.apis.ui.permissions.PermissionManager
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.ui.screens.FragmentLauncher
import com.calvelia.nfresponder.apis.ui.screens.HubKeys
import com.calvelia.nfresponder.apis.ui.screens.IntentHelper
import com.calvelia.nfresponder.apis.ui.screens.dashboard.map.MapStaticImageFragment
import com.calvelia.nfresponder.apis.ui.screens.dashboard.presentation.ButtonsBar
import com.calvelia.nfresponder.apis.ui.screens.dashboard.presentation.ButtonsBarImpl
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import com.calvelia.nfresponder.apis.utils.threading.VerboseStopwatch
import util2.stringOf
import image.loader.ImageLoader
import logging.Logger
import app.model.json.Incident
import app.model.json.User2
import app.model.json.PointOfInterest
import app.quota.model.QuotaItem
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.EnumMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * KoinComponent is what lets the repos below be resolved with `by inject()` on first access.
 */
class DashboardV2Fragment: CustomArgsFragment(), KoinComponent {

    private var permissionListener: PermissionManager.PermissionCallback? = null

    /**
     * Layout params the map container had before it was retracted; they are saved on retraction
     * and put back on expansion.
     */
    private var expandedMapParams: LinearLayout.LayoutParams? = null

    /**
     * Holds the same listener as onDataReadyListener; this field is the one used to remove it from
     * the store in onDestroyView.
     */
    private var dataListener: DashboardDataStore.DataReadyListener? = null
    private var taskAdapter: TaskListAdapter? = null
    private lateinit var buttonsBar: ButtonsBar
    private var onDataReadyListener: OnDataReadyListener? = null

    /**
     * Logs timing marks at the start and end of onCreateView.
     */
    private val stopwatch = VerboseStopwatch.collective("Dashboard", "Boot")

    private val updatesRepo: UserUpdateRepo by inject()

    private val mapDataFetcher: MapDataFetcher by inject()

    /**
     * Scoped to the activity, so the quota state is shared with other fragments of that activity
     * and survives this fragment's view being recreated.
     */
    private val quotaViewModel: QuotaViewModel by viewModels(
        ownerProducer = { requireActivity() }
    )

    /**
     * Looked up from the shared CallbackRegistry by key when the fragment is constructed, and cast
     * to PushDispatcher.
     */
    private val pushRegistrar: PushDispatcher = CallbackRegistry.getInstance().getOrCreate(
        "PushNotificationRegistrar",
        PushDispatcher::class.java
    ) as PushDispatcher

    /**
     * A single instance, so that unregistering in onPause removes exactly the object that onResume
     * registered under both event names.
     */
    private val configChangeRunnable = ConfigChangeRunnable()

    /**
     * Starts true to match the freshly inflated layout. onDestroyView sets it back to true so a
     * recreated view does not inherit a retracted state.
     */
    private var mapExpanded = true

    /**
     * Set by the first map fragment request and cleared nowhere in this class, so this instance
     * adds at most one map child fragment.
     */
    private val fragmentLoading = AtomicBoolean(false)

    private val started = AtomicBoolean(false)

    /**
     * Makes sure the quota observers are attached once per view. It is reset in onDestroyView so
     * the next view gets its own observers.
     */
    private var quotaObserversAdded = false

    companion object {}

    /**
     * Receives results from DashboardDataStore and feeds them to the adapter created in
     * onCreateView; it is registered there and removed in onDestroyView.
     */
    inner class OnDataReadyListener(private val adapter: TaskListAdapter):
        DashboardDataStore.DataReadyListener {
        override fun onTasksReady(tasks: ArrayList<TaskDescriptor>) {
            // The store can call back after the view is gone, so the adapter and badges are only
            // touched while the fragment is still usable.
            if(isOutsideLifecycle("OnDataReadyListener.onTasksChange")) return

            //Submit a shallow copy of the tasks
            val arrayList = ArrayList(tasks)
            adapter.setTasks(arrayList)
            // Badge counts are recomputed from the store's task list, not from the tasks argument.
            updateBadgeCounts()
        }

        /**
         * The incidents, users and POIs passed in are not read; the count bar takes its numbers
         * from the store instead.
         */
        override fun onIncidentsAndPoisReady(
            dashboardIncidents: ArrayList<Incident>,
            dashboardMobileUsers: ArrayList<User2>,
            pois: ArrayList<PointOfInterest>
        ) {

            if(isOutsideLifecycle("onMapChange Line 856")) return

            // This launch is tied to the view's scope and is skipped when there is no view. The
            // next launch uses the fragment's own scope; if view is null by then, the update
            // returns at once.
            getLifecycleCoroutineScope()?.launch(Dispatchers.Main) {
                updateSosClarificationBarVisibility(view, mapExpanded)
            }

            this@DashboardV2Fragment.lifecycleScope.launch(Dispatchers.Main) {
                updateSosClarificationBarVisibility(view, mapExpanded)
            }
        }
    }

    /**
     * viewLifecycleOwner throws IllegalStateException when the fragment has no view. That case
     * becomes null here so callers can skip work.
     */
    private fun getViewLifecycleOwnerOrNull(): LifecycleOwner? {
        return try {
            viewLifecycleOwner
        } catch (t: IllegalStateException) {
            null
        }
    }

    /**
     * Coroutines started on this scope are cancelled when the view is destroyed.
     */
    private fun getLifecycleCoroutineScope(): LifecycleCoroutineScope? {
        return getViewLifecycleOwnerOrNull()?.lifecycleScope
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without an attached activity no view is created at all, and buttonsBar stays
        // uninitialised.
        val activity = this.activity?: return null
        stopwatch.log("Dashboard OnCreateView begins")

        val mainLayout = inflater.inflate(
            R.layout.dashboard_main_layout,
            container,
            false
        )

        val rv = mainLayout.findViewById<RecyclerView>(R.id.tasksList)
        val ctx = inflater.context
        val imageLoader = ImageLoader(ctx, 512 * 1024)
        // The adapter is seeded with the tasks the store already holds, so the list can show them
        // before any fetch finishes.
        val adapter = TaskListAdapter(inflater.context, imageLoader, DashboardDataStore.getInstance().getTasks())
        this.taskAdapter = adapter
        rv.adapter = adapter

        val reactiveViewModel = quotaViewModel

        // Each emission of the button map is handled by setButtonsList. That stores hubViews,
        // hides the list when only the panic button is offered, and refreshes the badges;
        // observing with viewLifecycleOwner ends this with the view.
        ButtonsBarImpl(mainLayout, this, reactiveViewModel).also {
            it.getButtons()?.observe(viewLifecycleOwner, Observer{ map ->
                this.setButtonsList(rv, map)
            })
            this.buttonsBar = it
        }

        adapter.listener = OnTaskClickListener()

        // The layout manager needs the root layout so it can reach the toolbar and map views when
        // it retracts or expands the map.
        val retractLM = MapRetractLayoutManager(activity)
        rv.layoutManager = retractLM.setLayoutMaster(mainLayout)

        val listener = OnDataReadyListener(adapter)
        dataListener = listener
        onDataReadyListener = listener

        DashboardDataStore.getInstance().addDataReadyListener(
            listener
        )

        val infoArea = mainLayout.findViewById<View>(R.id.dashInfoBar)
        setUserInfoSection(infoArea)

        // Called with show = false, so the count bar starts hidden and only the SOS bar's
        // visibility is set.
        updateSosClarificationBarVisibility(mainLayout, false)

        // Uses refreshEnabled as setButtonsList last left it; on the first creation it is still
        // true.
        fetchDashboardData("onCreateView")

        // The listener is kept so that onDestroyView can remove the same instance.
        val fm = fragmentManager
        if(fm != null) {
            val stackListener = BackStackListener()
            backStackListener = stackListener
            fm.addOnBackStackChangedListener(stackListener)
        }

        // Dynamic status changes are watched for the view's whole life, unlike the org and user
        // config events, which are only watched while resumed.
        val σcs = ConfigurationStore.getInstance()
        σcs.registrar.register("DynamicStatusesChanged", dynamicStatusChangeHandler)

        // The store loads on a background thread. This launch belongs to the fragment's lifecycle,
        // while the load launched below belongs to the view's and is cancelled with it.
        lifecycleScope.launch(Dispatchers.IO) {
            DashboardDataStore.getInstance().load(activity)
        }

        // If a panic is counting down, in progress or active, the dashboard navigates straight to
        // the panic hub. A null PanicModel gives a null state, which is not in the set.
        val panicStates = setOf(PanicState.COUNTDOWN, PanicState.MOVING_TO_PANIC, PanicState.PANIC)
        val panicState = PanicModel.getOrCreate(activity)?.state
        if(panicState in panicStates) {
            this.showRespondersFragment(HubKeys.PANIC, null)
        }

        val σScope = this.getLifecycleCoroutineScope()
        σScope?.launch(Dispatchers.IO) {
            DashboardDataStore.getInstance().load(activity)
        }

        // One handler serves both incident changes and generic pushes; both registrations are
        // undone in onDestroyView.
        IncidentChangeRegistrar.register(incidentChangeHandler)
        pushRegistrar.register("GenericPn", incidentChangeHandler)

        stopwatch.log("Dashboard OnCreateView ends")

        return mainLayout
    }

    //Retracts the map once the list leaves its top and expands it again on overscroll at the top
    private inner class MapRetractLayoutManager(context: Context): LinearLayoutManager(context) {
        private var layoutMaster: View? = null
        private var lastScrollTime = 0L  // For debouncing retraction
        /**
         * 3 mm converted to pixels for this screen; for example, at 320 horizontal dpi it is 320 /
         * 25.4 × 3 ≈ 37.8 px.
         */
        private val scrollThreshold = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_MM, 3f, resources.displayMetrics
        )

        /**
         * Returns the distance actually scrolled. For 500 ms after a map toggle it returns 0,
         * which swallows scrolling while the layout changes. Retraction wins first; expansion
         * needs the list to refuse more than the threshold of pull. For example, with a 38 px
         * threshold, a 50 px pull at the top gives super = 0 and unconsumed = -50, so the map
         * expands.
         */
        override fun scrollVerticallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
            if (state == null) return 0
            if (isScrollSettling()) return 0

            val scrolledBy = super.scrollVerticallyBy(dx, recycler, state)
            val unconsumed = dx - scrolledBy

            //For retract
            if (mapExpanded && (findFirstVisibleItemPosition() > 0 || computeVerticalScrollOffset(state) > scrollThreshold)) {
                markScrollTime()
                setMapRetracted(true, layoutMaster)
                return scrolledBy
            }

            //For expand
            if(unconsumed <= 0 && unconsumed < -scrollThreshold && !mapExpanded) {
                markScrollTime()
                setMapRetracted(false, layoutMaster)
                // Jumps back to the first item so the list lines up under the expanded map.
                scrollToPosition(0)
            }
            return scrolledBy
        }

        fun markScrollTime() {
            lastScrollTime = System.currentTimeMillis()
        }

        /**
         * For example, a toggle at t = 1000 ms blocks scrolling at t = 1400 ms; at t = 1500 ms
         * scrolling works again.
         */
        fun isScrollSettling(): Boolean =
            System.currentTimeMillis() - lastScrollTime < 500L

        /**
         * Returns itself so it can be assigned straight to the RecyclerView in onCreateView.
         */
        fun setLayoutMaster(layoutMaster: View): MapRetractLayoutManager {
            this.layoutMaster = layoutMaster
            return this
        }
    }

    /**
     * Maps hub keys to button views from the buttons bar. It stays null until the first emission,
     * and badge updates before that change nothing.
     */
    private var hubViews: EnumMap<HubKeys, View>? = null
    private var backStackListener: BackStackListener? = null
    private var backStackPending = false
    private val incidentChangeHandler = IncidentChangeListener()
    private val dynamicStatusChangeHandler = DynamicStatusChangeHandler()

    /**
     * Each time a view is created, this watches the pending policy submission, adds a map fragment
     * and starts the location sync service. The PTT service starts only when the permission
     * profile allows PTT and the user is marked as a PTT user.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val liveData = updatesRepo.getSubmitPending()
        liveData.observe(viewLifecycleOwner, Observer{
            // A null value leaves the pending policy view as it is.
            setPendingPolicyVisibility(view, it)
        })

        chooseMapFragment()

        ContextCompat.startForegroundService(requireContext(), Intent(
            context, LocationSyncService::class.java))

        if(PermissionProfileResolver().isAllowedToUsePtt() &&
            ConfigurationStore.getInstance().userDetails.isPttActiveUser) {
            ContextCompat.startForegroundService(requireContext(), Intent(
                context, PttService::class.java)
            )

        }

    }

    /**
     * Runs when dynamic statuses change and asks the buttons bar for its buttons on the main
     * thread, but only while the view is usable.
     */
    private inner class DynamicStatusChangeHandler: Runnable {
        override fun run() {
            if (isOutsideLifecycle("DynamicStatusChangeHandler")) return

            getLifecycleCoroutineScope()?.launch(Dispatchers.Main) {
                buttonsBar.getButtons()
            }
        }

    }

    /**
     * Pairs with onResume, so org and user config changes only trigger refreshes while the
     * fragment is resumed.
     */
    override fun onPause() {
        super.onPause()
        unregisterConfigListener()
    }

    /**
     * Undoes what onCreateView registered, since the store, the registrars and the fragment
     * manager live longer than this view.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        mapExpanded = true
        quotaObserversAdded = false
        ConfigurationStore.getInstance().registrar.unregister("DynamicStatusesChanged", dynamicStatusChangeHandler)

        IncidentChangeRegistrar.unregister(incidentChangeHandler)
        pushRegistrar.unregister("GenericPn", incidentChangeHandler)

        backStackListener?.let { fragmentManager?.removeOnBackStackChangedListener(it) }

        permissionListener?.let { PermissionManager.getInstance().unregisterCallback(it) }
        permissionListener = null

        dataListener?.let {
            DashboardDataStore.getInstance().removeDataReadyListener(it)
            dataListener = null
        }

        taskAdapter?.unregisterConfigListener()
    }

    /**
     * The isInitialized check covers the case where onCreateView returned early without an
     * activity and buttonsBar was never set.
     */
    override fun onResume() {
        super.onResume()

        registerConfigListener()
        refreshData("onResume()")
        if (::buttonsBar.isInitialized) buttonsBar.getButtons()
    }

    /**
     * The same runnable is registered under both event names, and either event triggers a refresh.
     */
    private fun registerConfigListener() {
        val configurationStore = ConfigurationStore.getInstance()
        val listenerRegistrar = configurationStore.registrar
        listenerRegistrar.register("OrgConfigUpdatedEvent", configChangeRunnable)
        listenerRegistrar.register("UserDetailsChangedEvent", configChangeRunnable)
    }

    private fun unregisterConfigListener() {
        with(ConfigurationStore.getInstance().registrar) {
            unregister("UserDetailsChangedEvent", configChangeRunnable)
            unregister("OrgConfigUpdatedEvent", configChangeRunnable)
        }
    }

    /**
     * Cleared when the buttons bar is panic-only; while false, fetchDashboardData fetches nothing.
     */
    private var refreshEnabled = true

    /**
     * In panic-only mode the task list is hidden and fetching is disabled; otherwise the list is
     * shown and fetching turns back on.
     */
    private fun setButtonsList(recyclerView: RecyclerView, map: EnumMap<HubKeys, View>) {
        hubViews = map

        val isHidden = buttonsBar.isPanicOnly()
        refreshEnabled = !isHidden

        if(isHidden) recyclerView.visibility = View.GONE
        else recyclerView.visibility = View.VISIBLE

        updateBadgeCounts()
    }

    private inner class ConfigChangeRunnable: Runnable {
        override fun run() {
            refreshData("OnConfigChangeRunnable$.run()")
        }
    }

    /**
     * With an empty back stack the `return` inside `with` leaves the whole callback. Otherwise it
     * looks at the top entry, for example index 2 when there are 3 entries. Only when that entry's
     * name equals this fragment's name does it show the view again and refresh.
     */
    private inner class BackStackListener: FragmentManager.OnBackStackChangedListener {
        override fun onBackStackChanged() {
            backStackPending = false

            val size = with(fragmentManager?.backStackEntryCount) {
                if (this != null && this > 0) this else return
            }

            val fIsActiveNow = with(fragmentManager?.getBackStackEntryAt(size - 1)?.name) {
                this == name
            }
            if(!fIsActiveNow) return

            view?.visibility = View.VISIBLE

            refreshData("onBackStackChanged()")
        }
    }

    /**
     * Callers such as push and registrar callbacks may be on any thread, so the work is moved to
     * the main thread on the view's scope. Nothing happens when there is no view.
     */
    private fun refreshData(from: String) {
        if(isOutsideLifecycle("refreshData")) return
        getLifecycleCoroutineScope()?.launch(Dispatchers.Main) {
            refreshDataSync(from)
        }
    }

    /**
     * Checked again because the coroutine runs later, and the view may be gone by then.
     */
    private fun refreshDataSync(from: String) {
        if(isOutsideLifecycle("refreshDataSync")) return

        view?.let {
            val infoArea = it.findViewById<View>(R.id.dashInfoBar)
            setUserInfoSection(infoArea)
        }
        fetchDashboardData(from)
    }

    /**
     * Fetches only when refreshing is enabled and the view has a scope; the fetch is given that
     * scope.
     */
    private fun fetchDashboardData(from: String) {
        if(refreshEnabled) {
            val σScope = this.getLifecycleCoroutineScope()
            σScope?.let { mapDataFetcher.ioFetchTasks(it) }
        }
    }

    //Whether the fragment is no longer in a state where its views may be touched
    private fun isOutsideLifecycle(from: String): Boolean {
        // Any one of these conditions makes the fragment count as outside its lifecycle, including
        // LifeCycleShell.matchesRegistrar() returning true.
        val outside = activity == null || isDetached || activity?.isFinishing == true || isRemoving ||
            isHidden || LifeCycleShell.matchesRegistrar() || view == null

        var msg = "isOutsideLifecycle(): -----------------------------\n"
        if (activity == null) {
            msg += "isOutsideLifecycle(): activity == null? ${if (activity == null) "YES" else "no"}\n"
        }
        if (isDetached) msg += "isOutsideLifecycle(): isDetached ? $isDetached\n"
        if (activity?.isFinishing == true) {
            msg += "isOutsideLifecycle(): activity?.isFinishing ? ${activity?.isFinishing}\n"
        }
        if (isRemoving) msg += "isOutsideLifecycle(): isRemoving: $isRemoving\n"
        if (isHidden) msg += "isOutsideLifecycle(): isHidden: $isHidden\n"
        if (LifeCycleShell.matchesRegistrar()) {
            msg += "isOutsideLifecycle(): LifeCycleShell.matchesRegistrar(): ${LifeCycleShell.matchesRegistrar()}\n"
        }
        return outside
    }

    /**
     * Fills the name, shift and unit fields from the current user details. The name is first and
     * last name joined by a space, so two empty parts give " ", which is not empty and stays
     * visible.
     */
    private fun setUserInfoSection(topLayout: View) {
        val usernameView = topLayout.findViewById<TextView>(R.id.dashInfoBarUsername)
        val shiftView = topLayout.findViewById<TextView>(R.id.dashInfoBarShift)
        val unitNameView = topLayout.findViewById<TextView>(R.id.dashInfoBarUnit)

        val config = ConfigurationStore.getInstance()
        val userDetails = config.userDetails
        val username = listOf(userDetails.firstName, userDetails.lastName).joinToString(" ")
        updateTextView(usernameView, username, R.string.userName)
        updateTextView(shiftView, userDetails.shift, R.string.shift)
        updateTextView(unitNameView, userDetails.unitName, R.string.unit)
    }

    /**
     * Empty content hides the view. The placeholder text is only looked up for a positive resource
     * id, and the view stays hidden either way.
     */
    private fun updateTextView(tv: TextView, content: String, phId: Int) {
        if(content.isNotEmpty()) {
            tv.text = content
            tv.visibility = View.VISIBLE
        }else {
            tv.text = if(phId > 0) stringOf(phId) else ""
            tv.visibility = View.GONE
        }
    }

    /**
     * Does nothing without an activity or layout, or when the map is already in the requested
     * state. Retracting hides the toolbar, saves the container's params, sets a fixed height and
     * map width, and fills the count texts. Expanding puts back the saved params, which always
     * exist then, because the map can only be expanded after it was retracted on the same view.
     */
    private fun setMapRetracted(retracted: Boolean, mainLayoutViewπ: View?) {
        val ctx = this.activity?: return
        if (mainLayoutViewπ == null) return
        if (mapExpanded == !retracted) return
        mapExpanded = !retracted

        mainLayoutViewπ.findViewById<View>(R.id.dashboardToolbar).visibility = if(mapExpanded) View.VISIBLE else View.GONE

        updateSosClarificationBarVisibility(mainLayoutViewπ, mapExpanded)

        val mapContainerLayout = mainLayoutViewπ.findViewById<RelativeLayout>(R.id.mapContainerLayout)
        // Must be saved before the params are replaced below, or expanding would have nothing to
        // restore.
        if(!mapExpanded) expandedMapParams = mapContainerLayout.layoutParams as LinearLayout.LayoutParams

        val res = ctx.resources?: return
        val size = res.getDimension(R.dimen.retractedMapContainerSize).toInt()
        val mapWidth = res.getDimension(R.dimen.retractedMapWidth).toInt()
        val mapContainer = mainLayoutViewπ.findViewById<View>(R.id.mapContainer)

        val pairList2 = if(!mapExpanded) {
            val retractedParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                size)
            val retractedMapContainerParams = RelativeLayout.LayoutParams(
                mapWidth, ViewGroup.LayoutParams.MATCH_PARENT
            )

            val observations = DashboardDataStore.getInstance()
            val numIncidents = observations.getClampedIncidentsInArea()
            val numMobileUsers = observations.countOtherMobileUsers()

            // Exactly 1 uses the singular string; any other count, including 0, goes through the
            // format string.
            mainLayoutViewπ.findViewById<TextView>(R.id.numIncidentsText).text = if (numIncidents == 1) {
                str(R.string.oneIncident)
            } else {
                str(R.string.numIncidentsFormat, numIncidents)
            }
            mainLayoutViewπ.findViewById<TextView>(R.id.numRespondersText).text = if (numMobileUsers == 1) {
                str(R.string.oneResponder)
            } else {
                str(R.string.numRespondersFormat, numMobileUsers)
            }

            Pair(retractedParams, retractedMapContainerParams)
        }else  Pair(expandedMapParams, RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT)
        )

        mapContainerLayout.layoutParams = pairList2.first
        mapContainer.layoutParams = pairList2.second
        mainLayoutViewπ.findViewById<View>(R.id.retractedMapDetailsContainer).visibility = if(mapExpanded) View.GONE else View.VISIBLE

        // While retracted, tapping the map area expands it; the listener is cleared again once the
        // map is expanded.
        if(!mapExpanded) mapContainerLayout.setOnClickListener {
            this@DashboardV2Fragment.setMapRetracted(false, mainLayoutViewπ)
        } else mapContainerLayout.setOnClickListener(null)
    }

    /**
     * Returns early without a view or an active activity. The SOS bar is visible only for passive
     * profiles with the SOS role. The count bar shows only when show is true and an allowed count
     * is above zero; for example, users visible with 3 responders and incidents not visible gives
     * a visible bar with only the responder count.
     */
    private fun updateSosClarificationBarVisibility(mainLayoutViewπ: View?, show: Boolean) {
        if(mainLayoutViewπ == null) return

        if(!activityIsActive()) return

        val resolver = PermissionProfileResolver()

        val sosBar = mainLayoutViewπ.findViewById<View>(R.id.dashSosClarificationBar)
        sosBar.visibility = if(resolver.isPassive && resolver.isSosRoleEnabled) View.VISIBLE else View.GONE

        //Update countBar
        val shouldShowCountBar = with(mainLayoutViewπ) {
            // While the map is retracted, the count texts are left untouched and the bar is
            // hidden.
            if(!show) return@with false

            val observations = DashboardDataStore.getInstance()
            val numIncidents = observations.getClampedIncidentsInArea()
            val numMobileUsers = observations.countOtherMobileUsers()

            val incidentsView = findViewById<TextView>(R.id.dashCountBarIncidents)
            val respondersView = findViewById<TextView>(R.id.dashCountBarResponders)

            val showResponders = resolver.canSeeUsersInMap() && numMobileUsers > 0
            val showIncident = resolver.canSeeIncidentsInMap() && numIncidents > 0

            incidentsView.text = if(numIncidents == 1)
                    str(R.string.oneIncident) else str(R.string.numIncidentsFormat, numIncidents)
            respondersView.text = if(numMobileUsers == 1)
                str(R.string.oneResponder) else str(R.string.numRespondersFormat, numMobileUsers)

            incidentsView.visibility =
                if(showIncident) View.VISIBLE else View.GONE

            respondersView.visibility =
                if(showResponders) View.VISIBLE else View.GONE

            showResponders || showIncident
        }

        mainLayoutViewπ.findViewById<View>(R.id.dashCountBar).visibility =
            if(shouldShowCountBar) View.VISIBLE else View.GONE

        //Update dashboardOutOfQuota
        mainLayoutViewπ.findViewById<TextView>(R.id.dashboardOutOfQuota).apply {
            // The text is set on every call, but the quota observers below are attached only once
            // per view.
            text = this@DashboardV2Fragment.stringOf(R.string.dashboardOutOfQuota)

            if (quotaObserversAdded) return@apply
            quotaObserversAdded = true

            // Two sources drive the same visibility: the single OpenIncident item and the full
            // list. Whichever emits last wins. A null item or a missing OpenIncident entry leaves
            // the view as it is, and an item with nothing remaining shows the out-of-quota text.
            quotaViewModel.getQuotaItem(QuotaRepo.QuotaType.OpenIncident).observe(viewLifecycleOwner,
                Observer<QuotaItem?>{
                    if(it == null) return@Observer

                    visibility = if (it.hasRemaining()) View.GONE else View.VISIBLE
                })

            quotaViewModel.quotaItems.observe(viewLifecycleOwner,
                Observer<List<QuotaItem>>{ itemsList ->
                    itemsList
                        .firstOrNull { it.quotaTypeValue == QuotaRepo.QuotaType.OpenIncident.value }
                        ?.let {
                            this.visibility = if (it.hasRemaining()) View.GONE else View.VISIBLE
                        }
                })
        }
    }

    /**
     * Counts INCIDENT and MESSAGE tasks in the store; tasks of other types do not count toward any
     * badge.
     */
    private fun updateBadgeCounts() {
        var incidents = 0
        var messages = 0

        DashboardDataStore.getInstance().getTasks().forEach {
            if (it.type == TaskDescriptor.Type.INCIDENT) incidents++
            else if (it.type == TaskDescriptor.Type.MESSAGE) messages++
        }

        setBadgeCount(incidents, hubViews?.get(HubKeys.INCIDENTS))
        setBadgeCount(messages, hubViews?.get(HubKeys.MESSAGE))

    }

    /**
     * Runs on the fragment's lifecycle scope on the main thread, and does nothing when the button
     * is null. With a count of 0 the badge is hidden and its old text is kept.
     */
    private fun setBadgeCount(count: Int, button: View?) {
        lifecycleScope.launch(Dispatchers.Main) {
            button?.let {
                val badge = it.findViewById<TextView>(R.id.dashboardButtonBadge)
                if(count > 0) badge.text = count.toString()
                badge.visibility = if(count > 0) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Stores the hub key under the HubKeys class name, in a new bundle when none is given. With no
     * cached callback and an activity that is not a FragmentLauncher, nothing happens.
     */
    fun showRespondersFragment(requestedToNavigateTo: HubKeys, screenArguments: Bundle?) {
        with(screenArguments?: Bundle()) {
            val key = HubKeys::class.java.name
            putString(key, requestedToNavigateTo.name)
            // The launcher is filled only when nothing is cached yet, and it is held weakly so the
            // reference does not keep the activity alive.
            if (interactionListenerRef?.get() == null && activity is FragmentLauncher) {
                interactionListenerRef = WeakReference(activity as FragmentLauncher)
            }
            interactionListenerRef?.get()
                ?.onFragmentInteraction(this@DashboardV2Fragment, "SelectDashItem", this)
        }

    }

    /**
     * A null value leaves the pending policy view as it is.
     */
    private fun setPendingPolicyVisibility(mView: View, visibility: Boolean?) {
        visibility?.let {
            mView.findViewById<CustomPendingPolicyView>(R.id.customPendingPolicyView).visibility =
                if(it) View.VISIBLE else View.GONE
        }
    }

    /**
     * Picks the placeholder map only when the org configs are valid, the profile allows the map
     * URL and the config entry is non-empty; in every other case it picks the static map.
     */
    private fun chooseMapFragment() {
        val orgConfigs = ConfigurationStore.getInstance().orgConfigs
        if (orgConfigs.isValid && PermissionProfileResolver().shouldShowMapUrl) {
            val url = orgConfigs.get(153)
            if (!url.isNullOrEmpty()) {
                showPlaceholderMap()
                return
            }
        }
        showStaticMap()
    }

    private fun showPlaceholderMap() {
        // A second request returns here. If commit throws, for example after the state is saved,
        // the error is logged and the flag stays set.
        if (!fragmentLoading.compareAndSet(false, true)) return
        val placeholderMap: CustomArgsFragment = MapPlaceholderFragment()

        val fragmentSpawnMsg = try {
            childFragmentManager.beginTransaction()
                .add(R.id.mapContainer, placeholderMap, placeholderMap.name)
                .commit()
            null
        } catch (e: Exception) {
            "Unable to load placeholder image fragment: ${e.message}"
        }

        if(fragmentSpawnMsg != null) {
            Logger.log(fragmentSpawnMsg)
        }
    }

    private fun showStaticMap() {
        // Shares the flag with showPlaceholderMap, so only one of the two fragments is ever added.
        if (!fragmentLoading.compareAndSet(false, true)) return
        val staticMap = MapStaticImageFragment()

        val fragmentSpawnMsg = try {
            childFragmentManager.beginTransaction()
                .add(R.id.mapContainer, staticMap, "MapStaticImageFragment")
                .commit()
            null
        } catch (e: Exception) {
            "Unable to load static image fragment: ${e.message}"
        }

        if(fragmentSpawnMsg != null) {
            Logger.log(fragmentSpawnMsg)
        }
    }

    /**
     * An incident task opens the responder hub only for responder profiles. Otherwise a task with
     * a message opens the message hub, so an incident task for a non-responder that also has a
     * message goes there. A task with neither does nothing.
     */
    inner class OnTaskClickListener: TaskListAdapter.OnTaskClickListener {
        override fun onTaskSelected(id: Int, value: TaskDescriptor?) {
            if(value == null) return
            val configuration = ConfigurationStore.getInstance()

            if(value.hasIncident() &&
                PermissionProfileResolver(configuration.userDetails).isResponder) {
                this@DashboardV2Fragment.showRespondersFragment(HubKeys.RESPONDER,
                    IntentHelper.createIncidentBundle(configuration.orgId, configuration.userId,
                        value.incidentId)
                    )
            }else if(value.hasMessage()) {
                val bundle = IntentHelper.createTestMessageBundle(configuration.orgId, configuration.userId,
                    value.messageId)
                this@DashboardV2Fragment.showRespondersFragment(HubKeys.MESSAGE, bundle)
            }
        }
    }

    /**
     * Every incident change and every push carrying PNData triggers a refresh; generic pushes do
     * so only for unit assignment or removal.
     */
    private inner class IncidentChangeListener: IncidentChangeRegistrar.OnIncidentChangeListener, PushListener {
        override fun onIncidentChanged(eventType: IncidentChangeRegistrar.Event,
            incidentId: Long, statusId: Int) {
            // `${"$"}` puts a literal dollar sign into the tag text.
            refreshData("IncidentChangeHandler${"$"}.onIncidentChange")
        }

        override fun onPush(context: Context, mmisCode: Int, pnData: PNData) {
            refreshData("IncidentChangeHandler${"$"}.onPush(): mmisCode = $mmisCode")
        }

        override fun onPush(context: Context, pnGenPayload: GenericPushPayload) {
            // Only ASSIGN_TO_UNIT and REMOVED_FROM_UNIT set fToday; any other generic push type is
            // ignored.
            val fToday = pnGenPayload.pushType == GenericPushType.REMOVED_FROM_UNIT ||
                pnGenPayload.pushType == GenericPushType.ASSIGN_TO_UNIT
            if(fToday) {
                refreshData("IncidentChangeHandler${"$"}.onPush(): ${pnGenPayload.pushType}")
            }
        }

    }
}
