/*
 * Tracks one timed escort per process: a countdown that ends at the first escort's activation time
 * and, once that passes, drives the panic model into SOS. Escort data arrives from the server
 * query, the upsert response or saved preferences, replaces escortData as a whole, and
 * refreshState then derives a State from it. State moves only along allowedTransitions, and every
 * real change is broadcast to subscribers. Network calls run in escortScope through a shared
 * Retry, while panic and configuration events come in through PanicAndConfigListener. The
 * companion keeps the single instance, and shutdown disables it and waits for the pending delete
 * before closing the scope.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.calvelia.nfresponder.apis.model.panic

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.concurrency.ManagedScope
import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.net.ApiClient
import app.net.ServerUrlBuilder
import network.appendUserId
import app.profile.ContactInfo
import app.secure.storage.PreferenceStore
import app.secure.storage.PrefsStore
import app.secure.storage.SecureFileStore
import app.state.GlobalUserState
import app.time2.TimeUtil
import time.isInFuture
import com.calvelia.nfresponder.apis.features.policies.model.AppState
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.lifecycle.ShellService
import com.calvelia.nfresponder.apis.model.alert_model.AlertModel
import com.calvelia.nfresponder.apis.model.alert_model.AlertSoundType
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.systemstate.SystemState
import com.calvelia.nfresponder.apis.ui.notifications.NotificationSpec
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import com.calvelia.nfresponder.apis.ui.screens.MainActivity
import com.calvelia.nfresponder.apis.utils.callbacks.FunctionBroadcaster
import com.calvelia.nfresponder.apis.utils.controlflow.Retry
import com.calvelia.nfresponder.apis.utils.controlflow.toTrialResult
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.threading.JMCoroutines
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import org.json.JSONArray
import panic2.PanicStateListenerAdapter
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import urls.appendQueryParams
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import java.lang.ref.WeakReference
import kotlin.properties.Delegates
import org.koin.mp.KoinPlatformTools

class EscortModel private constructor(context: Context) : KoinComponent {
    /**
     * Makes restoreModel reload only on its first call unless forceRefresh is passed; shutdown
     * clears it again.
     */
    private val restoring = AtomicBoolean(false)
    /**
     * Holds the application context weakly, so the context getter can return null; refreshState
     * and getEmergencyContacts then do nothing.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context.applicationContext)
    private val stateNotifier = FunctionBroadcaster<State>()
    /**
     * Resolved on first use from this component's Koin scope if it has one, otherwise from the
     * root scope.
     */
    private val notificationsWrapper = lazy(KoinPlatformTools.defaultLazyMode()) {
        val component: KoinComponent = this
        (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
            .get<NotificationsWrapper>(NotificationsWrapper::class, null, null)
    }
    private val preferences = PrefsStore(context)
    /**
     * Only the first escort is read (see currentEscort); the whole response is swapped on each
     * update, and only the reminderSent and sosActivated flags are changed in place.
     */
    private var escortData: EscortsResponse = EscortsResponse()
    private val escortScope = ManagedScope(ManagedScope.singleThreadContext("EscortThread"))
    /**
     * Shares escortScope; start and abort call cancelAll so an older upsert or delete stops
     * retrying before a new one begins.
     */
    private val retry = Retry(escortScope)
    /**
     * Cleared only by shutdown; after that refreshState returns the current state unchanged and
     * the server query empties escortData instead of fetching.
     */
    private var enabled = true

    private val context: Context? get() = contextRef.get()

    /**
     * Subscribers are notified only when the value really changes. Direct assignment bypasses
     * allowedTransitions.
     */
    var state: State by Delegates.observable(State.NOT_INITIALISED) { _, oldState, newState ->
        if (oldState != newState) {
            stateNotifier.broadcast(newState)
        }
    }
    private val appStateServiceLazy = lazy(KoinPlatformTools.defaultLazyMode()) {
        val component: KoinComponent = this
        (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
            .get<GlobalUserState>(GlobalUserState::class, null, null)
    }
    private val appStateService: GlobalUserState get() = appStateServiceLazy.value
    /**
     * One object serves both as panic state listener and as the Runnable for the configuration
     * event; shutdown unregisters this same instance.
     */
    private val listener = PanicAndConfigListener()

    init {
        // If no panic model can be created, no panic listener is attached.
        PanicModel.getOrCreate(context)?.addStateListener(listener)
        ConfigurationStore.instance.registrar.register("UserDetailsChangedEvent", listener)
    }

    /**
     * Ensures at most one delayed poll is pending at a time.
     */
    private val delayedPollingActive = AtomicBoolean(false)
    private var deleteJob: Job? = null

    fun registerListener(listener: (State) -> Unit) = stateNotifier.subscribe(listener)

    fun unregisterListener(handle: String) = stateNotifier.unsubscribe(handle)

    private fun currentEscort() = escortData.escorts.firstOrNull()

    /**
     * Loops until the panic model reports SOS. Each pass sends SOS, then needs a positive incident
     * id from the escort, re-querying the server if it has none yet. With an id, panic starts;
     * without one, it waits 1 s and sends again.
     */
    private fun onEscortTimeVoid(context: Context) {
        escortScope.launch {
            when (val panicModel = PanicModel.getOrCreate(context)) {
                null -> Unit
                else -> {
                    while (!panicModel.isInSos()) {
                        panicModel.sendSos()
                        // If the query still leaves no escort, -1 is used; a zero id also takes
                        // the delay branch.
                        val incidentId = currentEscort()?.takeIf { it.sosIncidentId > 0 }?.sosIncidentId
                            ?: getAllWakeupCallCommands("SOS push has not yet arrived").let {
                                currentEscort()?.sosIncidentId ?: -1L
                            }
                        when {
                            incidentId > 0 -> panicModel.startPanic(context, incidentId)
                            // Don't spam too much
                            else -> delay(1000)
                        }
                    }
                }
            }
        }
    }

    /**
     * Waits 10 s, re-queries and refreshes, then clears the flag; calls made during the wait are
     * dropped rather than queued.
     */
    private fun performDelayedStatusPolling() {
        if (delayedPollingActive.compareAndSet(false, true)) {
            escortScope.launch {
                delay(10000)
                getAllWakeupCallCommands("Delayed polling")
                refreshState()
                delayedPollingActive.set(false)
            }
        }
    }

    /**
     * The checks run in order: no end time gives DISARMED, a past end gives EXPIRED, a sent
     * reminder without SOS gives COUNTDOWN_AFTER_WARNING, then under 2 minutes left gives
     * COUNTDOWN_AFTER_WARNING, and otherwise COUNTDOWN. For example, an end 90 s away gives
     * remainingMillis 90000, which lies in 0..120000, so the warning applies; 5 minutes away gives
     * COUNTDOWN.
     */
    @Synchronized
    private fun refreshState(): State {
        context?.let { context ->
            if (!enabled) return state
            val expiryTime = this@EscortModel.escortEndTime
            // Polls even when the EXPIRED transition is refused because the state is already
            // EXPIRED, so the server is checked again after expiry.
            if (expiryTime != null && TimeUtil.isPast(expiryTime)) {
                performDelayedStatusPolling()
            }
            val unlocked = when {
                expiryTime == null -> transitionTo(State.DISARMED)
                TimeUtil.isPast(expiryTime) -> transitionTo(State.EXPIRED)
                // True only when reminderSent is true and sosActivated is false.
                currentEscort()?.reminderSent?.takeIf { !currentEscort()!!.sosActivated } == true ->
                    transitionTo(State.COUNTDOWN_AFTER_WARNING)
                else -> when {
                    remainingMillis in 0L..120000L -> transitionTo(State.COUNTDOWN_AFTER_WARNING)
                    currentEscort()?.activationTime?.after(Date()) == true -> transitionTo(State.COUNTDOWN)
                    else -> false
                }
            }
            // No state lists itself in allowedTransitions, so repeated refreshes in the same state
            // return false here; warning, hide and SOS side effects fire once per entry.
            if (unlocked) {
                when (state) {
                    State.COUNTDOWN_AFTER_WARNING -> showWarning(notifications)
                    State.DISARMED -> hideWarning(notifications)
                    State.EXPIRED -> onEscortTimeVoid(context)
                    else -> Unit
                }
            }
        }
        return state
    }

    @Synchronized
    private fun transitionTo(toState: State, force: Boolean = false): Boolean {
        // force skips the table entirely, including a move to the current state.
        val transitionAllowed = force || allowedTransitions[state]?.contains(toState) == true
        if (transitionAllowed) {
            state = toState
        }
        return transitionAllowed
    }

    private val notifications: NotificationsWrapper get() = notificationsWrapper.value

    /**
     * Starts from the contact list cached in the secure file store and fetches the server list.
     * Only on success does it replace the cache and write it back, so a failed call returns the
     * cached contacts. It returns an empty list when the context is gone.
     */
    suspend fun getEmergencyContacts(): ArrayList<ContactInfo> {
        val context = context ?: return arrayListOf()
        val storeService = SecureFileStore(context)
        val cloneContacts = JsonParser2(storeService.readJson("PersonalSOSAssets")).getList(
            "PersonalSOSAssets",
            ContactInfo::class.java
        )
        val uri = ServerUrlBuilder().buildApiPath(
            "Assets/UserSOSAssetsQuery/json/#org/#org"
        )
            .appendQueryParams("UserId=${ConfigurationStore.instance.userId}")
            .toString()

        val retcode = escortScope.execute {
            ApiClient().get(uri)
        }
        if (retcode.isSuccess()) {
            val contacts = JsonParser2(retcode.json())
                .getArrayParser("PersonalSOSAssets")
                .parseAll(ContactInfo::class.java)
            cloneContacts.clear()
            cloneContacts.addAll(contacts)
            storeService.writeJson("PersonalSOSAssets", JsonBuilder().putList("PersonalSOSAssets", cloneContacts).json)
        }
        return cloneContacts
    }

    /**
     * Null when there is no escort or its activation time is older than the cutoff below.
     */
    val remainingMillis
        get(): Long? = escortEndTime?.let { TimeUtil.remainingUntil(it) }

    // Activation times older than 52 weeks are ignored
    val escortEndTime: Long?
        get() = currentEscort()?.activationTime?.time?.takeIf { TimeUtil.elapsedSince(it) < 31449600000L }

    /**
     * Computed as end time minus the duration in seconds times 1000. For example, an end of
     * 1,000,000 ms with 600 s gives 400,000. It is null if the result is not positive, and equals
     * the end time when no duration is set.
     */
    val countdownStart: Long?
        get() {
            return escortEndTime?.let { endTime -> endTime - (currentEscort()?.activationDurationInSeconds ?: 0L).times(1000L) }
                ?.takeIf { it > 0 }
        }

    /**
     * True only when an escort exists and isInFuture holds for its activation time.
     */
    fun hasElapsed(): Boolean {
        return currentEscort()?.activationTime?.let(::isInFuture) == true
    }

    /**
     * Setting sosActivated stops the reminder branch in refreshState; the SOS loop then starts at
     * once.
     */
    fun acknowledgeTimeout(context: Context): Boolean {
        currentEscort()?.sosActivated = true
        onEscortTimeVoid(context)
        return true
    }

    /**
     * Keeps the data when there is no escort or its activation time is still ahead. Otherwise it
     * keeps it only if an active mission with the escort's SOS incident id has last status 151.
     */
    private fun isEscortStillValid(escortData: EscortsResponse): Boolean {
        val activeMissions = ConfigurationStore.instance.userDetails.activeMissions
        return escortData.escorts.firstOrNull()?.let { current ->
            current.activationTime?.let {
                if (isInFuture(it)) return true
            }
            activeMissions.find {
                it.incidentId == current.sosIncidentId
            }?.let { mission ->
                mission.userIncidentLastStatus == 151
            } == true
        } ?: true
    }

    /**
     * Opens MainActivity only when an escort end time exists and setup is complete. NEW_TASK
     * allows starting from a non-activity context, and SINGLE_TOP reuses a running instance.
     */
    fun bringToFront(context: Context) {
        if (escortEndTime != null && LifeCycleShell.isSetupComplete(context)) {
            context.startActivity(
                Intent(context, MainActivity::class.java).setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            )
        }
    }

    /**
     * Marks the reminder as sent so later refreshes stay in COUNTDOWN_AFTER_WARNING. The
     * transition goes through the singleton returned by getOrCreate, while the notification uses
     * this instance's wrapper.
     */
    fun dismissWarning(context: Context): Boolean {
        currentEscort()?.reminderSent = true
        if (getOrCreate(context).transitionTo(State.COUNTDOWN_AFTER_WARNING)) {
            showWarning(notifications)
        }
        return true
    }

    fun refresh() {
        refreshState()
    }

    /**
     * On success, invalid escort data is replaced by an empty response and refreshState runs. Any
     * exception is swallowed and leaves escortData as it was; a failed response also changes
     * nothing.
     */
    private suspend fun getAllWakeupCallCommands(circumstances: String) {
        if (!enabled) {
            escortData = EscortsResponse()
            return
        }
        try {
            val uri = ServerUrlBuilder().buildApiPath(
                "Escort/query/json/#org/#org"
            )
                .appendUserId("UserId")
                .toString()
            val retcode = JMCoroutines.withContext {
                ApiClient().get(uri)
            }
            if (retcode.isSuccess()) {
                val incomingData = EscortsResponse(retcode.json())
                escortData = when {
                    isEscortStillValid(incomingData) -> incomingData
                    else -> EscortsResponse()
                }
                refreshState()
            }
        } catch (e: Exception) {
            Unit
        }
    }

    /**
     * Restores the escort data from storage, then refreshes it from the server
     */
    suspend fun restoreModel(context: Context, forceRefresh: Boolean = false): EscortModel = apply {
        // Loads the saved JSON first; an empty or unparsable value keeps the current data. It then
        // queries the server and refreshes, so the stored copy is used only until the server
        // answers.
        if (restoring.compareAndSet(false, true) || forceRefresh) {
            escortData = try {
                JsonParser2(
                    PreferenceStore.getString(context, "EscortDataStoreKey", "")
                ).getJson().let(::EscortsResponse).let { newValue ->
                    when {
                        newValue.isEmpty() -> escortData
                        else -> newValue
                    }
                }
            } catch (e: Exception) {
                escortData
            }
            getAllWakeupCallCommands("Restore state")
            refreshState()
        }
    }

    /**
     * Bridges panic state changes and the configuration event into escort refreshes; each callback
     * hops to the main dispatcher.
     */
    inner class PanicAndConfigListener : PanicStateListenerAdapter(), Runnable {
        override fun onAfterStateChange(oldState: PanicState) {
            launchOnMain {
                // Forced so DISARMED is set from any state, then the escort data is dropped.
                transitionTo(State.DISARMED, true)
                escortData = EscortsResponse()
            }
        }

        override fun onStateExited(oldState: PanicState) {
            launchOnMain {
                getAllWakeupCallCommands("Refresh on panic Idle")
                refreshState()
            }
        }

        /**
         * Runs for the configuration event and re-queries only while expired.
         */
        override fun run() {
            launchOnMain {
                if (state == State.EXPIRED) {
                    getAllWakeupCallCommands("Refresh on UserDetails")
                }
            }
        }
    }

    /**
     * Accepted only from states that allow SETTING_ESCORT (DISARMED, COUNTDOWN,
     * COUNTDOWN_AFTER_WARNING). The duration in seconds is taken from endTimestamp before the
     * request. Escort mode and incident -999 are set before the upsert is sent with exponential
     * back-off, and the call returns whether the retried call ended in success.
     */
    suspend fun startOrModifyEscort(endTimestamp: Long): Boolean {
        if (!transitionTo(State.SETTING_ESCORT)) {
            return false
        }
        val countdownDuration = TimeUtil.remainingSecondsUntil(endTimestamp)
        SystemState.getOrCreateInstance().withInEscort(true)
        appStateService.updateIncident(AppState.EnRoute, -999L)
        retry.cancelAll()
        return escortScope.execute {
            retry.exponentialBackOffAsync {
                ApiClient().post(
                    ServerUrlBuilder().buildApiPath("Escort/upsert/json/#org/#org").toString(),
                    JsonBuilder(
                        "EscortData" to JsonBuilder(
                            "UserId" to ConfigurationStore.instance.userId,
                            "ActivationDurationInSeconds" to countdownDuration
                        )
                    ).toString()
                ).apply {
                    if (isSuccess()) {
                        json().let {
                            // Wraps the returned EscortData into an Escorts array so
                            // EscortsResponse can parse it like a query result.
                            it.put(
                                "Escorts",
                                JSONArray().put(it.optJSONObject("EscortData"))
                            )
                        }.let { EscortsResponse(it) }.also { escortData ->
                            this@EscortModel.escortData = escortData
                            escortData.escorts.firstOrNull().apply {
                                // An empty string is stored when the response holds no escort.
                                preferences.put("last_origin_id_key", this?.originId ?: "")
                            }
                        }
                        refreshState()
                        stateCallback(
                            this@EscortModel,
                            "Set up escort"
                        )
                    } else if (exception == null) {
                        // An answer without an exception that is not a success resets to DISARMED
                        // directly, refreshes, and schedules a poll to reconcile with the server.
                        state = State.DISARMED
                        refreshState()
                        performDelayedStatusPolling()
                    }
                }.toTrialResult()
            }.await().isSuccess()
        }
    }

    /**
     * Allowed from SETTING_ESCORT, COUNTDOWN, COUNTDOWN_AFTER_WARNING and EXPIRED. It returns true
     * once the delete is queued, not when it completes; deleteJob is kept so shutdown can join it.
     * If the delete fails, the server is queried again.
     */
    suspend fun abortEscortMode(): Boolean {
        if (!transitionTo(State.DISARMING)) {
            return false
        }
        SystemState.getOrCreateInstance().withInEscort(false)
        appStateService.removeIncident(-999L)
        retry.cancelAll()
        deleteJob = escortScope.launch {
            retry.exponentialBackOffAsync {
                ApiClient().post(
                    ServerUrlBuilder().buildApiPath("Escort/delete/json/#org/#org").toString(),
                    JsonBuilder(
                        "EscortData" to JsonBuilder(
                            "UserId" to ConfigurationStore.instance.userId
                        )
                    ).toString()
                ).toTrialResult()
            }.await().let { trialResult ->
                when {
                    trialResult.isSuccess() -> {
                        escortData = EscortsResponse()
                        refreshState()
                        performDelayedStatusPolling()
                        stateCallback(this@EscortModel, "Cleanup")
                    }
                    else -> {
                        getAllWakeupCallCommands("Abort fails")
                    }
                }
            }
        }

        return true
    }

    /**
     * True only while setup is in progress and hasElapsed is false.
     */
    fun isSettingUp() = state == State.SETTING_ESCORT && !hasElapsed()

    enum class State {
        NOT_INITIALISED,
        DISARMED, // Escort is off
        SETTING_ESCORT, // Escort is being set up
        COUNTDOWN,
        COUNTDOWN_AFTER_WARNING,
        EXPIRED,
        DISARMING, // Escort is being unset
        ;

        // Marks the states set while a server call or the first load is in progress.
        val isTransitional get() = (this == DISARMING || this == NOT_INITIALISED) || (this == SETTING_ESCORT)
    }

    companion object {
        private var instance: EscortModel? = null
        /**
         * Maps each state to the states transitionTo may move to from it; no entry contains its
         * own key.
         */
        private val allowedTransitions = mapOf(
            State.NOT_INITIALISED to setOf(State.DISARMED, State.COUNTDOWN, State.COUNTDOWN_AFTER_WARNING, State.EXPIRED),
            State.DISARMED to setOf(State.SETTING_ESCORT, State.COUNTDOWN, State.COUNTDOWN_AFTER_WARNING, State.EXPIRED),
            State.SETTING_ESCORT to setOf(State.COUNTDOWN, State.COUNTDOWN_AFTER_WARNING, State.DISARMING, State.DISARMED),
            State.COUNTDOWN to setOf(State.COUNTDOWN_AFTER_WARNING, State.EXPIRED, State.DISARMING, State.DISARMED, State.SETTING_ESCORT),
            State.COUNTDOWN_AFTER_WARNING to setOf(State.EXPIRED, State.COUNTDOWN, State.DISARMING, State.DISARMED, State.SETTING_ESCORT),
            State.EXPIRED to setOf(State.DISARMING, State.DISARMED),
            State.DISARMING to setOf(State.DISARMED, State.COUNTDOWN, State.COUNTDOWN_AFTER_WARNING, State.EXPIRED)
        )
        /**
         * Called with a label after a successful upsert ("Set up escort") or delete ("Cleanup"); a
         * no-op by default.
         */
        private var stateCallback: (EscortModel, String) -> Unit = { _, _ -> }

        fun getStateCallback(): (EscortModel, String) -> Unit {
            return stateCallback
        }

        /**
         * Synchronized so concurrent callers share one instance; the context passed on later calls
         * is ignored.
         */
        @Synchronized
        fun getOrCreate(context: Context): EscortModel {
            return instance ?: EscortModel(context).also {
                instance = it
            }
        }

        suspend fun shutdown() {
            instance?.run {
                // The instance is cleared first so getOrCreate builds a fresh model. enabled =
                // false makes refreshState and polling on this instance stop. The queued delete
                // is awaited before the scope is closed, so the server's escort is removed.
                instance = null
                enabled = false
                PanicModel.current?.removeStateListener(listener)
                ConfigurationStore.instance.registrar.unregister("UserDetailsChangedEvent", listener)
                // If the current state refuses DISARMING, no delete is queued and deleteJob is
                // whatever an earlier abort left, possibly null.
                abortEscortMode()
                restoring.set(false)
                deleteJob?.join()
                escortScope.close()
            }
        }

        private fun hideWarning(notificationsWrapper: NotificationsWrapper) {
            notificationsWrapper.showEscort(false, null)
        }

        /**
         * Shows the escort notification with WarningClick as its click handler and plays the
         * new-message alert sound.
         */
        private fun showWarning(notificationsWrapper: NotificationsWrapper) {
            notificationsWrapper.showEscort(true, NotificationSpec(WarningClick::class.java))
            AlertModel.instance.playAlert(AlertSoundType.NEW_MESSAGE)
        }

        /**
         * Brings the app to front through the live instance; does nothing after shutdown cleared
         * it.
         */
        class WarningClick : ShellService.WakeyWakeyListener {
            override fun wakeyWakey(context: Context, bundle: Bundle) {
                launchOnMain {
                    instance?.bringToFront(context)
                }
            }
        }
    }
}
