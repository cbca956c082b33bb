/*
 * Runs an activity's options menu in four stages. A subclass inflates its resource,
 * removeRestrictedItems strips items that the user's permissions or the work state don't allow,
 * attachMenu hooks one listener per handler to network, location and system-state events, and
 * updateMenuIcons redraws the status, location and connection icons from the current models.
 * System-state and video changes invalidate the whole options menu, while MenuConnectivityListener
 * events only redraw icons on the attached Menu. attachMenu and detachMenu are synchronized and
 * share menuListener, and the registries keep this handler's listeners, and through them the
 * activity, until detachMenu runs.
 */
package app.menu

import android.location.Location
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import app.location3.LocationListener2
import app.location3.LocationPolicyHolder
import app.location3.LocationRequest2
import app.permission.PermissionChecks
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoState
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoStateMachine
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel.DutyType
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel.LocationReportType
import com.calvelia.nfresponder.apis.model.systemstate.IncommunicadoManager
import com.calvelia.nfresponder.apis.model.systemstate.StateChangeListener
import com.calvelia.nfresponder.apis.model.systemstate.SystemState
import com.calvelia.nfresponder.apis.model.systemstate.SystemStateRegistrar
import com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments.MusFragment.MusTabId
import com.calvelia.nfresponder.apis.ui.screens.navigators.Navigators
import com.calvelia.nfresponder.apis.ui.screens.navigators.ScreenNames
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import com.calvelia.nfresponder.apis.utils.connectivity.NetworkConnectivityManager
import com.calvelia.nfresponder.apis.utils.threading.JobManager

/**
 * Subclasses supply the menu resource. Each instance registers system-state and video listeners at
 * construction that invalidate the options menu; detachMenu unregisters them.
 */
abstract class BaseMenuHandler(
        protected var activity: AppCompatActivity,
        protected var navigators: Navigators
) {
    /**
     * Registered in init and unregistered only in detachMenu; any system-state event invalidates
     * the whole options menu.
     */
    private val stateChangeListener = SystemStateListener()
    private val videoStateListener = VideoStateListener()
    /**
     * Null until the first attachMenu. Later attachMenu calls reuse it while it is set, so icon
     * updates keep going to the Menu passed first until detachMenu clears it.
     */
    private var menuListener: MenuConnectivityListener? = null

    /**
     * Registration happens at construction, before any menu exists, so invalidation works even if
     * attachMenu is never called.
     */
    init {
        (CallbackRegistry
                .getInstance()
                .getOrCreate("SystemStateRegistrar", SystemStateRegistrar::class.java) as SystemStateRegistrar)
                .register("StateChangeEvent", stateChangeListener)
        VideoStateMachine.registerListener(videoStateListener)
    }

    private fun invalidateMenu() {
        // Every invalidation goes through JobManager.runMain instead of calling the activity
        // directly, because the callers are listener callbacks from the system-state and video
        // registries.
        JobManager.runMain { activity.invalidateOptionsMenu() }
    }

    /**
     * Subclasses inflate their resource here and then call removeRestrictedItems; both shown
     * subclasses return true.
     */
    abstract fun inflateMenu(menu: Menu): Boolean

    /**
     * Each check is independent, so several can remove items from the same inflated menu, and
     * logout can be targeted by two conditions.
     */
    protected fun removeRestrictedItems(menu: Menu) {
        if (SystemState.currentWorkStatus == SystemState.WorkStatus.PANIC) {
            menu.removeItem(R.id.action_logout)
        }

        // When the organisation flag check returns false, logout is removed even outside PANIC.
        if (!ConfigurationStore.getInstance().orgConfigs.flagCheck(13, true)) {
            menu.removeItem(R.id.action_logout)
        }

        // The profile is built from the stored user details on every call, so permission changes
        // take effect the next time the menu is inflated.
        val permissionProfile =
                PermissionProfileResolver(ConfigurationStore.getInstance().userDetails)

        if (!permissionProfile.isViewMessagesPermission) {
            menu.removeItem(R.id.action_messages)
        }

        // Profile is hidden for SOS or reporter configurations, the reverse sense of the other
        // permission checks.
        if (permissionProfile.isSosOrReporterConfiguration) {
            menu.removeItem(R.id.action_profile)
        }

        // Reporter is kept when either the active-rescue permission or the reporter permission is
        // present.
        if (!(permissionProfile.isActiveRescuePermission() || permissionProfile.isReporterPermission)) {
            menu.removeItem(R.id.action_reporter)
        }
    }

    /**
     * When matchesRegistrar is true, the offline icon is shown regardless of duty state; any duty
     * state other than ON_CALL or ON_DUTY also maps to offline.
     */
    private val statusIcon: Int
        get() {
            if (LifeCycleShell.matchesRegistrar()) {
                return R.drawable.status_offline
            }

            val state = MusScreensModel.getInstance(activity).currentDutyState
            return when (state) {
                DutyType.ON_CALL -> R.drawable.status_oncall
                DutyType.ON_DUTY -> R.drawable.status_onduty
                DutyType.OFFLINE -> R.drawable.status_offline
                else -> R.drawable.status_offline
            }
        }

    /**
     * A grey icon takes precedence over the report type when a location manager exists and either
     * routine reporting is disabled without a policy or background location permission is missing.
     * With no manager, the report type alone decides, and unrecognised types give the black icon.
     */
    private val locationIcon: Int
        get() {
            val state = MusScreensModel.getInstance(activity).getLocationReportType()
            val mgr = LocationPolicyHolder.getOrCreateInstance().getManager()

            if ((mgr != null) &&
                    (mgr.isRoutineDisabledWithoutPolicy() ||
                            !PermissionChecks.hasBackgroundLocation(activity))) {
                return R.drawable.location_gery
            }

            return when (state) {
                LocationReportType.ACTIVE -> R.drawable.location_green
                LocationReportType.STATIC -> R.drawable.location_blue
                LocationReportType.NONE -> R.drawable.location_red
                else -> R.drawable.location_black
            }
        }

    /**
     * Called from attachMenu through JobManager.runMain, and only when matchesRegistrar is false.
     */
    private fun registerMenuListener(listener: MenuConnectivityListener) {
        LocationRequest2.create(activity).addListener(listener)
    }

    /**
     * A passive profile consumes every tap without navigating. Every path returns true, so unknown
     * ids are also reported as handled.
     */
    fun handleMenuItem(item: MenuItem): Boolean {
        if (PermissionProfileResolver().isPassive) {
            return true
        }

        val id = item.itemId

        if (id == R.id.action_bell) {
            // ensureMusFragment runs before the notifications screen is requested.
            navigators.ensureMusFragment()
            navigators.goToScreen(ScreenNames.NOTIFICATIONS)
            return true
        }

        if (id == R.id.action_status) {
            navigators.showMusTab(MusTabId.DUTY)
            return true
        }

        if (id == R.id.action_location) {
            navigators.showMusTab(MusTabId.LOCATION)
            return true
        }

        if (id == R.id.action_communication) {
            navigators.showMusTab(MusTabId.COMMUNICATION)
            return true
        }

        return true
    }

    @Synchronized
    fun attachMenu(menu: Menu): BaseMenuHandler {
        // The listener is created on the first attach and reused afterwards, so it still holds the
        // first Menu it was built with.
        val listener = menuListener ?: MenuConnectivityListener(menu).also { menuListener = it }
        NetworkConnectivityManager.getInstance(activity).addListener(listener)

        // The location listener is skipped when matchesRegistrar is true; the network and state
        // registrations below still happen.
        if (!LifeCycleShell.matchesRegistrar()) {
            JobManager.runMain { registerMenuListener(listener) }
        }

        val registrar =
                CallbackRegistry
                        .getInstance()
                        .getOrCreate("SystemStateRegistrar", SystemStateRegistrar::class.java)
        // The same listener is also registered for StateChangeEvent, so a state change both
        // invalidates the menu (through stateChangeListener) and redraws icons here.
        registrar.register("StateChangeEvent", listener)

        return this
    }

    fun updateMenuIcons(menu: Menu): BaseMenuHandler {
        // When isIncommunicado returns false, every item is cleared and no icons are set; icons
        // are drawn only when it returns true.
        if (!IncommunicadoManager.isIncommunicado(activity)) {
            menu.clear()
            return this
        }

        // findItem returns null for ids the inflated menu lacks or that removeRestrictedItems
        // removed, hence each null check.
        var item = menu.findItem(R.id.action_status)

        if (item != null) {
            item.setIcon(statusIcon)
            // Visibility is recomputed on every refresh, so the status item can appear or
            // disappear without reinflating.
            item.isVisible = MusScreensModel.canViewDutyMode()
        }

        item = menu.findItem(R.id.action_location)

        if (item != null) {
            item.setIcon(locationIcon)
        }

        item = menu.findItem(R.id.action_communication)

        if (item != null) {
            // Network availability is read at call time, so the icon reflects the moment of the
            // last networkUp or networkDown event.
            val connManager = NetworkConnectivityManager.getInstance(activity)

            item.setIcon(
                    if (connManager.hasAvailableNetwork()) {
                        R.drawable.connection_on
                    } else {
                        R.drawable.connection_off
                    }
            )
        }

        return this
    }

    /**
     * The location, network and system-state listeners are removed here, and so are the state and
     * video listeners registered at construction. Nulling menuListener makes the next attachMenu
     * build a listener for the menu passed then.
     */
    @Synchronized
    fun detachMenu() {
        val listener = menuListener
        LocationRequest2.removeListener(menuListener)
        if (listener != null) {
            NetworkConnectivityManager.getInstance(activity).removeListener(listener)
            CallbackRegistry
                    .getInstance()
                    .getOrCreate("SystemStateRegistrar", SystemStateRegistrar::class.java)
                    .unregister("StateChangeEvent", listener)
        }
        menuListener = null
        CallbackRegistry
                .getInstance()
                .getOrCreate("SystemStateRegistrar", SystemStateRegistrar::class.java)
                .unregister("StateChangeEvent", stateChangeListener)
        VideoStateMachine.unregisterListener(videoStateListener)
    }

    /**
     * Any video state change invalidates the menu; the state value itself is ignored.
     */
    private inner class VideoStateListener : VideoStateMachine.VideoStateListener {
        override fun onStateChanged(state: VideoState) = invalidateMenu()
    }

    /**
     * All event arguments are ignored; any state change just invalidates the menu.
     */
    private inner class SystemStateListener : StateChangeListener {
        override fun onStateChanged(
                source: Any,
                eventName: String,
                workStatus: SystemState.WorkStatus,
                preparednessLevel: SystemState.PreparednessLevel
        ) {
            invalidateMenu()
        }
    }

    /**
     * Holds the Menu it was built with and redraws icons on that Menu for network, location and
     * state events, always through the main-thread runners.
     */
    private inner class MenuConnectivityListener(private val menu: Menu) :
            NetworkConnectivityManager.NetworkListener, LocationListener2, StateChangeListener {
        private fun postIconUpdate(menu: Menu) = JobManager.runMain { updateMenuIcons(menu) }

        override fun networkDown() = postIconUpdate(menu)

        override fun networkUp() = postIconUpdate(menu)

        override fun onLocation(location: Location) {
            // Unlike the other events, a raw location fix redraws only after a 1000 ms delay
            // through JobManager.postMain.
            JobManager.postMain({ updateMenuIcons(menu) }, 1000)
        }

        override fun onLocationReported(location: Location) = postIconUpdate(menu)

        override fun onStateChanged(
                source: Any,
                eventName: String,
                workStatus: SystemState.WorkStatus,
                preparednessLevel: SystemState.PreparednessLevel
        ) {
            postIconUpdate(menu)
        }
    }

    companion object
}
