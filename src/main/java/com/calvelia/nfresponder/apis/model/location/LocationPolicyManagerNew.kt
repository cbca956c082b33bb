/*
 * Keeps a periodic location-reporting loop in step with the policy that matches the app state held
 * by GlobalUserState. On construction it loads the fixed-location preference, watches the unique
 * WorkManager work "TheNewWatchDog", requests a policy sync, checks the mode, registers for
 * system-state and config-change callbacks, and then follows the global user state flow. Each of
 * these triggers leads to checkModeChange. When the mode differs, it applies the new state to the
 * policy store and forces refreshPolicy. refreshPolicy then stops reporting, or restarts a
 * coroutine loop that fetches a location, uploads it and waits the policy rate in seconds. A
 * Forbidden or Unauthorized upload stops the loop and calls onLoggedOut.
 */
package com.calvelia.nfresponder.apis.model.location

import android.content.Context
import android.location.Location
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.device.id.DeviceIdProvider
import device.BatteryLevelProvider
import app.location.api.LocationRepository
import app.policy2.PolicyRepository
import app.secure.storage.PreferenceStore
import app.state.GlobalUserState
import app.time2.TimeUtil
import com.calvelia.nfresponder.apis.features.location.api.model.LocationDto
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.UserDetails
import com.calvelia.nfresponder.apis.model.systemstate.StateChangeListener
import com.calvelia.nfresponder.apis.model.systemstate.SystemState
import com.calvelia.nfresponder.apis.model.systemstate.SystemStateRegistrar
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import com.calvelia.nfresponder.apis.utils.callbacks.RunnableRegister
import com.calvelia.nfresponder.apis.utils.jobschedwrapper.LocationPendingIntentWorker
import com.calvelia.nfresponder.apis.utils.network.Result2
import com.calvelia.nfresponder.apis.utils.network.onFailure
import com.calvelia.nfresponder.apis.utils.network.onSuccess
import androidx.work.Operation
import location.fetch.LocationFetcher
import location.fetch.classifyProvider
import geo.getRealTimeStamp
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import pendingintent.PendingIntentHolder
import logging.Logger
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/*
 This class is responsible for managing location updates based on the organization's policy:

  - Starting and stopping location updates: driven by the org policy rate.
  - Reporting location data to the server.
  - Managing location updates based on the current mode: we recheck the policy mode when the org config,
    the system state or the global user state changes.
 */
class LocationPolicyManagerNew(
    private val context: Context,
    private val onLoggedOut: () -> Unit
) : KoinComponent {

    companion object {}

    /**
     * Set once in init from the preference and then only logged. refreshPolicy re-reads the
     * preference through isFixedLocationClient instead of using this field.
     */
    private var fixedLocation: FixedLocation? = null
    private val locationProvider = LocationFetcher(context)


    /**
     * Koin lazy injections. Each dependency is resolved on the first call to its getter below, not
     * when the manager is constructed.
     */
    private val policyManagerLazy: Lazy<LocationRepository> = inject()

    private val policyStoreLazy: Lazy<PolicyRepository> = inject()

    private val globalUserStateLazy: Lazy<GlobalUserState> = inject()

    /**
     * The SupervisorJob means a failing child (an upload, a flow collector or the loop) does not
     * cancel its siblings. dispose cancels the whole scope, and nothing launched in it runs
     * afterwards.
     */
    private val scopeJob = SupervisorJob()
    private val scope = CoroutineScope(scopeJob + Dispatchers.IO)
    /**
     * The application context is held weakly. Every method that needs it returns early without
     * doing anything once it has been cleared.
     */
    private val appContextRef = WeakReference(context.applicationContext)
    /**
     * Incremented before each watchdog schedule, so the first PendingIntentHolder gets 1, the next
     * 2, and so on.
     */
    private val requestCounter = AtomicInteger(0)
    /**
     * Written by observeLocationWork. It is true while the unique work is enqueued or running, and
     * false once it has finished, failed, been cancelled or become blocked.
     */
    private val workPending = AtomicBoolean(false)
    /**
     * Holds the Operation returned by the most recent watchdog schedule. Each new schedule
     * replaces it.
     */
    private var pendingWork: Operation? = null
    private var watchdogJob: Job? = null
    private inner class ModeRecheckRunnable : Runnable {
        override fun run() {
            checkModeChange()
        }
    }

    /**
     * Kept as a field so dispose can unregister the same instance that registerCallbacks
     * registered.
     */
    private val modeRecheckRunnable = ModeRecheckRunnable()

    private val stateChangeListener = StateChangeHandler()

    init {
        // A missing preference is passed to parse as the empty default.
        setFixedLocation(FixedLocation.parse(PreferenceStore.getString(context, "GpsPolicyFixedLocation","")))
        // The work observer is attached before anything else, so it can react to whatever state
        // the unique work already has.
        observeLocationWork()
        Logger.tag("LocationPolicyLogs").debug("Fixed location: $fixedLocation")

        // The sync is requested before the first mode check, which compares the stored policy
        // identifier with the current app state.
        getPolicyStore().sync()
        // If the stored policy identifier differs from the app state, this first check applies the
        // state and forces reporting to start.
        checkModeChange()
        registerCallbacks()

        observeGlobalUserState()
    }

    private inner class StateChangeHandler : StateChangeListener {
        override fun onStateChanged(
            source: Any,
            eventName: String,
            workStatus: SystemState.WorkStatus,
            preparednessLevel: SystemState.PreparednessLevel
        ) {
            // Events whose source is this same manager instance are ignored. An event from any
            // other source triggers a mode recheck.
            if (source !== this@LocationPolicyManagerNew) {
                checkModeChange()
            }
        }
    }

    private fun isFixedLocationClient(context: Context): Boolean {
        // Parses the preference on every call. The result is true only when parse returns a
        // non-null value whose isValid is true.
        return FixedLocation.parse(PreferenceStore.getString(context, "GpsPolicyFixedLocation", ""))?.isValid() == true
    }

    private fun getPolicyStore(): PolicyRepository {
        return policyStoreLazy.value
    }



    private fun getGlobalUserState(): GlobalUserState {
        return globalUserStateLazy.value
    }

    private fun getPolicyManager(): LocationRepository {
        return policyManagerLazy.value
    }

    private fun getAppContext(): Context? {
        return appContextRef.get()
    }

    private fun observeGlobalUserState() {
        getGlobalUserState()
            .getStateFlow()
            .onEach { newState ->
                val currentMode = getPolicyStore().get()?.identifier
                // Only an emitted state that differs from the stored policy identifier leads to a
                // recheck. For example, identifier "A" with emission "B" calls checkModeChange,
                // which repeats the comparison against getAppState().
                if (currentMode != newState) {
                    Logger.tag("LocationPolicyLogs")
                        .debug("GlobalUserState changed to $newState, updating location policy")
                    checkModeChange()
                }
            }
            .launchIn(scope)

    }

    private fun observeLocationWork() {
        val ctx = getAppContext() ?: return
        // The unique work name must be the same one that scheduleWatchdog passes when scheduling.
        // Otherwise this flow would never see the scheduled work.
        val workInfoFlow = WorkManager.getInstance(ctx).getWorkInfosForUniqueWorkFlow("TheNewWatchDog")



        // Each emission lists every WorkInfo for the name, and they are handled in order. The last
        // one decides workPending, and each finished, failed, blocked or cancelled entry schedules
        // another watchdog.
        workInfoFlow.onEach { workInfos ->
            for (workInfo in workInfos) {
                when (workInfo.state) {
                    WorkInfo.State.ENQUEUED -> {
                        Logger.tag("LocationPolicyLogs").debug("WorkInfo is ENQUEUED: ${workInfo.id}")
                        workPending.set(true)
                    }
                    WorkInfo.State.RUNNING -> {
                        Logger.tag("LocationPolicyLogs").debug("WorkInfo is RUNNING: ${workInfo.id}")
                        workPending.set(true)
                    }
                    WorkInfo.State.SUCCEEDED -> {
                        Logger.tag("LocationPolicyLogs").debug("WorkInfo is SUCCEEDED: ${workInfo.id}")
                        workPending.set(false)
                        // Rescheduling as soon as a run ends keeps the watchdog chain going. Each
                        // new run's end is observed here again for as long as the scope is alive.
                        scheduleWatchdog()
                    }
                    WorkInfo.State.FAILED -> {
                        Logger.tag("LocationPolicyLogs").debug("WorkInfo is FAILED: ${workInfo.id}")
                        workPending.set(false)
                        scheduleWatchdog()
                    }
                    WorkInfo.State.BLOCKED -> {
                        Logger.tag("LocationPolicyLogs").debug("WorkInfo is BLOCKED: ${workInfo.id}")
                        workPending.set(false)
                        scheduleWatchdog()
                    }
                    WorkInfo.State.CANCELLED -> {
                        Logger.tag("LocationPolicyLogs").debug("WorkInfo is CANCELLED: ${workInfo.id}")
                        workPending.set(false)
                        scheduleWatchdog()
                    }


                }
            }
        }.launchIn(scope)
    }

    private fun registerCallbacks() {
        (CallbackRegistry.getInstance()
            .getOrCreate("SystemStateRegistrar", SystemStateRegistrar::class.java) as SystemStateRegistrar)
            .register("StateChangeEvent", stateChangeListener)

        (CallbackRegistry.getInstance()
            .getOrCreate("ConfigChangeRegistrar", RunnableRegister::class.java) as RunnableRegister)
            .register("GpsPolicyConfigsChanged", modeRecheckRunnable)
    }

    private fun scheduleWatchdog() {
        val ctx = getAppContext() ?: return
        // Each holder carries fixed arguments plus the next counter value, so successive schedules
        // differ only in that counter.
        val intentHolder = PendingIntentHolder(
            61683,
            "FBSchedule",
            requestCounter.incrementAndGet()
        )

        pendingWork =
            LocationPendingIntentWorker.schedulePendingIntent(ctx, "TheNewWatchDog", intentHolder)
    }

    private fun sendLocation(context: Context, location: Location, configurationProvider: ConfigurationStore ) {
        // The upload runs as its own child of scope, not of watchdogJob. The loop therefore never
        // waits for it, and cancelling the loop does not abort an upload already in flight.
        scope.launch {
            val dto =
                LocationDto(
                    orgId = configurationProvider.orgId,
                    mobileUserId = configurationProvider.userId,
                    latitude = location.latitude,
                    longitude = location.longitude,
                    isCell = classifyProvider(location) == 1,
                    securityToken = configurationProvider.userDetails.token,
                    deviceId = DeviceIdProvider.getDeviceId(context),
                    batteryLevel = BatteryLevelProvider.getBatteryLevel(context),
                    fakeLoc = location.isFromMockProvider,
                    realTimeStamp = max(0, TimeUtil.elapsedSecondsSince( location.getRealTimeStamp())),
                    ageInSeconds = max(0, TimeUtil.elapsedSecondsSince( location.time)),
                    accuracy = location.accuracy.toDouble(),
                    heading = location.bearing.toDouble(),
                    speed = location.speed.toDouble(),
                    floor = null,
                    locationType = null,
                    log = null,
                )

           // Other failures are only logged, and the loop keeps reporting on its next tick.
           getPolicyManager().uploadLocation(dto).onFailure { val error = this
               Logger.tag("LocationPolicyLogs")
                   .error("Failed to send location: $error")
               when (error) {
                   is Result2.Failure.HttpError.ClientError.Forbidden,
                   is Result2.Failure.HttpError.ClientError.Unauthorized -> {
                        Logger.tag("LocationPolicyLogs")
                            .error("Authorization error when sending location, stopping location updates")
                        // The loop is stopped before onLoggedOut runs, so it starts no further
                        // uploads. This coroutine is outside watchdogJob, so it continues and
                        // reaches onLoggedOut, which runs on an IO thread.
                        stopLocationUpdates()
                        onLoggedOut()
                   }
                     else ->    Logger.tag("LocationPolicyLogs")
                       .error("Error sending location: $error")

               }
           }.onSuccess {
               Logger.tag("LocationPolicyLogs").debug("Location sent successfully!")
           }

        }
    }

    private fun setFixedLocation(location: FixedLocation?) {
        fixedLocation = location

    }

    /**
     * Only a change of identifier applies the state and restarts reporting. If a config change
     * leaves the identifier equal, nothing is applied or restarted here.
     */
    private fun checkModeChange() {
        val currentMode = getGlobalUserState().getAppState()
        val policy = getPolicyStore().get()
        val est = policy?.identifier
        if (est != currentMode) {

            Logger.tag("LocationPolicyLogs")
                .debug("Location mode changed from $est to $currentMode based on GlobalUserState")


            Logger.tag("LocationPolicyLogs").debug("Report new location triggered on new mode changed.")

            getPolicyStore()
                .applyState(
                    currentMode
                )

            // Forcing the refresh restarts the loop even when it is already running, so the new
            // policy's rate takes effect immediately.
            refreshPolicy(true)

        } else {
            Logger.tag("LocationPolicyLogs")
                .debug("Location mode remains the same: $est based on GlobalUserState")
        }
    }

    @Synchronized
    private fun startLocationUpdates(context: Context, configurationProvider: ConfigurationStore, rate: Long) {
        Logger.tag("LocationPolicyLogs").debug("Location update initiated with rate: $rate")
         // Cancelling first means each start replaces the earlier loop. With a rate of 0 or less,
         // no loop remains at all.
         watchdogJob?.cancel()
        if( rate > 0) {
            watchdogJob = scope.launch {
                 while (isActive) {
                     Logger.tag("LocationPolicyLogs").debug("Location update watchdog is running")
                     // A location is requested at the start of every iteration, so the first
                     // report is attempted without waiting.
                     locationProvider.requestLocation {
                        it?.let { sendLocation(context, it, configurationProvider) }
                            ?: Logger.tag("LocationPolicyLogs").debug("Location is null, not sending")
                    }
                    // The rate is in seconds. For example, a rate of 30 gives delay(30000) ms
                    // between requests, and the wait does not include the time the upload takes.
                    delay((rate) * 1000)
                }
            }
        }
        else {
            Logger.tag("LocationPolicyLogs").debug("Update rate is 0 -> skipp location updates")
        }
    }



    // This method checks if the user is eligible to report location based on their license types.
    fun isEligibleToReport(userDetails: UserDetails): Boolean {
        // A user is eligible when no license has type id 5 or 6. An empty license list is
        // therefore eligible.
        return userDetails.mobileUserLicenseTypes.none { it.licenseTypeId == 5 || it.licenseTypeId == 6 }

    }


    /**
     * Checks run in order: app context present, not a fixed-location client, user eligible, then
     * the loop state. When no policy is stored the rate falls back to 0, which starts no loop.
     */
    fun refreshPolicy(forceRefresh: Boolean = false) {
        Logger.tag("LocationPolicyLogs").debug("Current location policy manager: ${hashCode()}")
        val ctx = getAppContext() ?: return
        if(isFixedLocationClient(ctx) ){
            Logger.tag("LocationPolicyLogs").debug("We don't send location for fixed location clients.")
            stopLocationUpdates()
            return
        }
        val configurationProvider = ConfigurationStore.getInstance()

        if (!isEligibleToReport(configurationProvider.userDetails)) {
            stopLocationUpdates()

            Logger.tag("LocationPolicyLogs")
                .debug("User is not eligible to report location, not sending")

            return
        }

        // Without forceRefresh an active loop is kept, so repeated calls do not reset its timing.
        if (watchdogJob?.isActive == true && !forceRefresh) {
            Logger.tag("LocationPolicyLogs").debug("Location update watchdog is already running, not starting again")
            return
        }
        startLocationUpdates(ctx, configurationProvider, getPolicyStore().get()?.rate ?: 0)
    }

    fun dispose(context: Context) {
        val configurationProvider = ConfigurationStore.getInstance()
        (CallbackRegistry.getInstance()
            .getOrCreate("SystemStateRegistrar", SystemStateRegistrar::class.java) as SystemStateRegistrar)
            .unregister("StateChangeEvent", stateChangeListener)
        (CallbackRegistry.getInstance()
            .getOrCreate("ConfigChangeRegistrar", RunnableRegister::class.java) as RunnableRegister)
            .unregister("GpsPolicyConfigsChanged", modeRecheckRunnable)
        // Cancelling the scope ends the report loop, both flow observers and any pending uploads.
        // After that, later calls on this manager launch nothing.
        scope.cancel()
    }

    @Synchronized
    fun stopLocationUpdates() {
        watchdogJob?.cancel()
        // The reference is cleared so that refreshPolicy's active check sees no loop, and the next
        // call starts a new one.
        watchdogJob = null
    }

}
