/*
 * Runs a single per-process SOS state machine for the signed-in user, sends the SOS incident to
 * the server and keeps the emergency call-centre contact. Each assignment to `state` first runs
 * the companion's updateState side effects and then, if the value changed, tells the weakly
 * registered PanicStateListeners. startCountdown schedules sendSos five seconds later; sendSos
 * moves to MOVING_TO_PANIC and launches the upsert post, and a positive IncidentID from it enters
 * PANIC, marks the user in SOS and binds push-to-talk to the incident channel. Call-centre details
 * are looked up by location, stored in preferences and dialed at most once per positive incident
 * id. The last incident id, the dialed ids and the call centre all survive restarts through
 * PreferenceStore, and construction restores PANIC when the stored user details say the user is in
 * SOS.
 */
package com.calvelia.nfresponder.apis.model.panic

import android.content.Context
import android.location.Location
import android.text.format.DateUtils
import androidx.lifecycle.MutableLiveData
import app.net.ApiClient
import app.net.ServerUrlBuilder
import app.chat.ChatMessageSnapshot
import com.calvelia.nfresponder.apis.features.channels.repo.ChannelsRepo
import com.calvelia.nfresponder.apis.features.policies.model.AppState
import com.calvelia.nfresponder.apis.features.reporter.model.AddressResult
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.UserDetails
import com.calvelia.nfresponder.apis.model.configuration.fetchers.UserDetailsFetcher
import com.calvelia.nfresponder.apis.model.systemstate.IncommunicadoManager
import com.calvelia.nfresponder.apis.model.systemstate.IncommunicadoManager.ExceptionalReasons
import com.calvelia.nfresponder.apis.model.systemstate.StateChangeListener
import com.calvelia.nfresponder.apis.model.systemstate.SystemState
import com.calvelia.nfresponder.apis.model.systemstate.SystemStateRegistrar
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import com.calvelia.nfresponder.apis.utils.callbacks.RunnableRegister
import com.calvelia.nfresponder.apis.utils.callbacks.WeakRegister
import com.calvelia.nfresponder.apis.utils.connectivity.NetworkConnectivityManager
import com.calvelia.nfresponder.apis.utils.controlflow.Retry
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.threading.JMCoroutines
import com.pelberen.sdk.models.Connectivity
import concurrent.drain
import app.contacts.events.ContactGroupsEvent
import app.contacts.events.ContactsRemovedEvent
import crypto.Md5Hasher
import app.device.id.DeviceIdProvider
import geo.ageMillis
import geo.validLatLong
import app.net.model.IncidentChannel
import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.json2.JsonSerializable
import kotlinx.coroutines.Job
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.phone.PhoneDialer
import app.secure.storage.PreferenceStore
import app.panic.CancelSosService
import retrofit2.Response
import app.concurrency.ManagedScope
import panic2.IncomingPttUiModel
import panic2.PanicStateListener
import util.orEmpty
import time.JulianDateTime
import timers.CancellableTimer
import app.location3.LocationListener2
import app.location3.LocationRequest2
import app.transmission.events.ContactTransmissionChangeEvent
import app.state.GlobalUserState
import java.lang.ref.WeakReference
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.properties.Delegates

/**
 * Manages Panic (SOS) state, initiates panic channel creation via API,
 * handles emergency call intent, and retains panic-related metadata.
 */

class PanicModel private constructor(context: Context) : KoinComponent, ChannelsRepo.ChannelsListener {

    // === SOS Request Creation ===
    class SosAttributes {
        /**
         * Sent as "MissionCreatorRole" in the incident details; the default is 1 and
         * elevatedAttributes uses 5.
         */
        var source = 1
            private set

        /**
         * Returns the same instance so it can be chained straight into a companion constant.
         */
        fun setSource(value: Int): SosAttributes {
            source = value
            return this
        }
    }

    /**
     * Receives the event names "CommunicationSuccess", "TempFailure" and "FinalFailure" from
     * communicationEvents.
     */
    fun interface EventListener {
        fun onEvent(eventName: String)
    }

    /**
     * Name and phone pair, stored as JSON under the keys PhoneNumber and CallCentreName and kept
     * in preferences under "CallCentrePrefKey".
     */
    class CallCentreDetails(
        private var name: String?,
        private var number: String?
    ) : JsonSerializable {
        /**
         * Overwrites this instance's fields instead of building a new one; a missing key becomes
         * "" rather than null.
         */
        override fun fromJson(jsonParser: JsonParser2): CallCentreDetails {
            this.number = jsonParser.getStringOrDefault("PhoneNumber", "")
            this.name = jsonParser.getStringOrDefault("CallCentreName", "")
            return this
        }

        /**
         * An exception from put is dropped and the JSON built so far is returned.
         */
        override fun toJson(): JSONObject {
            val json = JSONObject()
            try {
                json.put("PhoneNumber", this.number)
                json.put("CallCentreName", this.name)
            } catch (ignored: Exception) {
            }
            return json
        }

        fun getName(): String? {
            return this.name
        }

        fun getNumber(): String? {
            return this.number
        }

        /**
         * True when either field is null or empty, so a number with a blank name still counts as
         * empty and findCallCentre replaces it.
         */
        val isEmpty: Boolean
            get() = this.number == null || this.number!!.isEmpty() || this.name == null || this.name!!.isEmpty()

        override fun toString(): String {
            return "CallCentreDetails{" +
                    "name='" + this.name + '\''.toString() +
                    ", number='" + this.number + '\''.toString() +
                    '}'.toString()
        }

        fun saveToPrefs(context: Context) {
            val jsonString = toJson().toString()
            PreferenceStore.putString(context, "CallCentrePrefKey", jsonString)
        }

        /**
         * Paired with saveToPrefs; both fields are replaced by the stored values, or by "" when
         * the stored JSON lacks a key.
         */
        fun loadFromPrefs(context: Context) {
            val jsonString = PreferenceStore.getString(context, "CallCentrePrefKey", "")
            fromJson(JsonParser2(jsonString))
        }

        companion object
    }

    /**
     * The ChannelsListener callbacks other than onContactTransmissionChanged do nothing here.
     */
    override fun onIncomingChatMessages(incomingChatMessagesEvent: ChatMessageSnapshot) {
    }

    /**
     * Turns each transmission event into an IncomingPttUiModel on stateLiveData. postValue lets
     * this run on any thread, and only the last posted value reaches observers if several arrive
     * before the main thread runs.
     */
    override fun onContactTransmissionChanged(contactTransmissionChangeEvent: ContactTransmissionChangeEvent) {
        val contactEvent = contactTransmissionChangeEvent

        // Marks whether the event concerns the channel set by initPtt; when no incident is active,
        // the right side is null.
        val contactChanged = contactEvent.getContactId() == activeIncident?.externalId
        var contactLabel = contactEvent.activeContactDisplayName
        // Falls back to the active contact id when the display name is null, empty or "undefined"
        // in any case. Example: name "Undefined" with active id "c7" gives label "c7"; with no
        // active id either, the label is "".
        if (contactLabel == null || contactLabel.isEmpty() || "undefined".equals(
                contactLabel,
                ignoreCase = true
            )
        ) {
            contactLabel =
                if (contactEvent.getActiveContactId() == null) "" else contactEvent.getActiveContactId()
        }
        stateLiveData.postValue(
            IncomingPttUiModel(
                contactEvent.activeContactDisplayName,
                contactLabel,
                contactEvent.getActiveContactId(),
                contactEvent.getContactId(),
                contactEvent.isIncoming(),
                contactEvent.getTransmissionType(),
                contactChanged
            )
        )
    }

    override fun onContactsAdded(contactsAddedEvent: ContactGroupsEvent?) {
    }

    override fun onContactsRemoved(contactsRemovedEvent: ContactsRemovedEvent?) {
    }

    override fun onReset() {
    }

    // === Centralized state data ===
    val stateLiveData = MutableLiveData<IncomingPttUiModel>()
    /**
     * Epoch milliseconds when COUNTDOWN was entered, otherwise -1; updateState resets it on every
     * change and getCountdownDeadline adds 5000 to it.
     */
    private var countdownStart = -1L

    /**
     * Keyed by "OnStateChange" and "OnIncidentIdExistsEvent"; addStateListener puts each listener
     * under both keys.
     */
    private val incidentListeners: StateChangeRegistry = StateChangeRegistry()
    /**
     * Runs its Runnables under "CallCentreChangeEvent" after every fetchCallCentre, whether the
     * fetch succeeded or failed.
     */
    private val callCentreListeners: RunnableRegister = RunnableRegister()

    // Internal ===========================
    private val panicTimer: CancellableTimer = CancellableTimer("PanicTimer")
    /**
     * Runs the SOS upload, its retries and initPtt; shutdown closes it.
     */
    private val jobLauncher: ManagedScope = ManagedScope(2, "PanicContext")
    private val countdownJobs: ConcurrentLinkedQueue<Job> = ConcurrentLinkedQueue<Job>()
    /**
     * cancelPendingJobs cancels everything here; callSosServerApi adds both the outer upload job
     * and the retry job it awaits.
     */
    private val sosJobs: ConcurrentLinkedQueue<Job> = ConcurrentLinkedQueue<Job>()

    /**
     * Reading it.value inside also resolves the lazy at construction, so the repository is fetched
     * and this model registered as its listener before the init block runs.
     */
    private val channelRepo: ChannelsRepo by inject<ChannelsRepo>().also { it.value.addListener(this) }
    private val reporterApi: CancelSosService by inject()
    /**
     * Delegates.observable calls the block after the new value is stored, so updateState already
     * sees the new state through isInSos. Assigning the current value again changes nothing and
     * notifies no one.
     */
    var state: PanicState by Delegates.observable(PanicState.ROUTINE) { _, oldValue, newValue ->
        if (this.handleStateChange(oldValue, newValue)) {
            this.incidentListeners.dispatchStateChange(oldValue, newValue)
        }
    }

    /**
     * Nullable because shutdown drops it; fetchCallCentre then skips re-arming.
     */
    private var locationListener: LocationUpdateListener? = LocationUpdateListener()
    private val communicationEvents: CommunicationEventRegistry = CommunicationEventRegistry()
    /**
     * Positive incident ids already dialed, stored as a comma list under "IncidentsEverDialed" so
     * dialIfNeeded calls at most once per incident across restarts.
     */
    private val dialedIncidentIds: HashSet<Long> = HashSet<Long>()
    /**
     * Registered with SystemStateRegistrar in restoreState and unregistered in shutdown.
     */
    private var systemStateListener: WorkStatusListener? = WorkStatusListener()
    private val incidentRepo: GlobalUserState by inject()
    /**
     * Holds the application context weakly; every method that needs it returns early when
     * getContext is null.
     */
    private val contextRef: WeakReference<Context> = WeakReference<Context>(context.applicationContext)
    private val locationTracker = LocationRequest2.create(context)
        .setIgnorePolicy(true)
        .setSendMinorChanges(true)
        .setForceCurrentLocation(true)
        .setAllowRetrospective(true)

    private var sosSent = false
    /**
     * Set when an SOS completes; canSendSos needs at least MIN_SOS_ELAPSED_SECONDS of
     * JulianDateTime elapsed time since then.
     */
    private var lastAttemptTime = 0L
    private var callCentreDetails: CallCentreDetails? = null
    /**
     * When non-null, setCallCentre stores this instead of whatever it is passed.
     */
    private var pendingCallCentre: CallCentreDetails? = null
    /**
     * Set by initPtt and cleared by clearActiveIncident whenever the state returns to ROUTINE.
     */
    private var activeIncident: IncidentChannel? = null

    /**
     * The location listener is added before restoreState because restoreState may call
     * findCallCentre, which relies on location updates. loadFromPrefs runs last and overwrites the
     * fields of the call centre restoreState just set with the stored values.
     */
    init {
        locationTracker.addListener(locationListener)
        restoreState(context)
        loadDialedIncidentIds(context)
        callCentreDetails?.loadFromPrefs(context)
    }

    fun isInSos(): Boolean {
        return this.state.isPanic
    }

    /**
     * Suspends on CancelSosService.cancel with both arguments null and returns the raw response to
     * the caller.
     */
    suspend fun requestIncidentUpdate(): Response<Unit> {
        return this.reporterApi.cancel(null, null)
    }

    /**
     * Reads the preference flag "PendingSosIsChecked", which is false until setPendingSosChecked
     * stores a value.
     */
    val isSosPending: Boolean
        get() = PreferenceStore.getBoolean(getContext(), "PendingSosIsChecked", false)

    fun setPendingSosChecked(set: Boolean): PanicModel {
        PreferenceStore.putBoolean(getContext(), "PendingSosIsChecked", set)
        return this
    }

    /**
     * Mirrors SystemState's work status into this model and returns at once when its panic flag
     * already matches state.isPanic.
     */
    fun onWorkStatusChanged(workStatus: SystemState.WorkStatus = SystemState.currentWorkStatus) {
        // Determine if update is needed to avoid redundant work
        val inPanicNow = workStatus == SystemState.WorkStatus.PANIC
        if (inPanicNow == this.state.isPanic) {
            return
        }

        val newState: PanicState
        if (workStatus == SystemState.WorkStatus.PANIC) {
            // Uses the stored id when it is positive, otherwise the first active mission whose
            // userIncidentLastStatus is 151. With neither, the method returns and the state is not
            // changed.
            val lastId = getLastIncidentId()
            val incidentId: Long? = if (lastId > 0) lastId else findActiveIncidentIdFallback()
            if (incidentId == null || incidentId <= 0) {
                return
            }
            val ctx: Context = getContext() ?: return
            // Passes false so SystemState.updatePanic and the incident repository are not called
            // again for a change that SystemState itself reported.
            this.startPanic(ctx, incidentId, false)
            newState = PanicState.PANIC
        } else {
            // Leaving panic keeps BRACING_FOR_PANIC as it is; every other state becomes ROUTINE.
            newState = if (this.state == PanicState.BRACING_FOR_PANIC)
                PanicState.BRACING_FOR_PANIC
            else
                PanicState.ROUTINE
        }
        this.state = newState
    }

    /**
     * Setting ROUTINE already triggers the updateState side effects when the state changes; the
     * explicit calls below still run when the state was ROUTINE already.
     */
    fun cancelSos() {
        this.state = PanicState.ROUTINE
        this.syncUserInSos(false)
        IncommunicadoManager.setExceptionalState(ExceptionalReasons.SOS, false)
    }

    /**
     * One listener is registered under all three event names, so it hears success and both kinds
     * of failure; removeCommunicationListener undoes all three.
     */
    fun addCommunicationListener(listener: EventListener) {
        registerListener("CommunicationSuccess", listener)
        registerListener("FinalFailure", listener)
        registerListener("TempFailure", listener)
    }

    fun removeCommunicationListener(listener: EventListener) {
        unregisterListener("CommunicationSuccess", listener)
        unregisterListener("FinalFailure", listener)
        unregisterListener("TempFailure", listener)
    }

    /**
     * Places the call when there is no positive incident id, or when the incident has not been
     * dialed yet. Example: in PANIC with id 42, the first call dials and records 42 and the next
     * call does nothing; outside panic the id is -1 and every call dials.
     */
    fun dialIfNeeded(fromContext: Context? = null) {
        val id = getLastIncidentId()
        val ctx = fromContext ?: getContext() ?: return
        if (id < 0 || !dialedIncidentIds.contains(id)) {
            // The call-centre number is given first and resolvePhoneNumber second;
            // resolvePhoneNumber runs even when the first is set and may update the "PhoneNumber"
            // preference.
            val number: String = orEmpty(
                this.callCentreDetails?.getNumber(),
                resolvePhoneNumber(ctx)
            )
            if (number.length > 0) {
                if (PhoneDialer.callNumber(ctx, number)) {
                    // The id is recorded only after callNumber reports success and only if
                    // positive, and the whole set is then saved again.
                    if (id > 0) {
                        this.dialedIncidentIds.add(id)
                        this.saveDialedIncidentIds(ctx)
                    }
                }
            }
        }
    }

    /**
     * Seeds a placeholder call centre when none is usable, then looks up the real one
     * asynchronously; callers learn the result through addCallCentreListener.
     */
    fun findCallCentre(): PanicModel {
        val context = getContext() ?: return this
        val details = this.callCentreDetails
        if (details == null || details.isEmpty) {
            setCallCentre(CallCentreDetails("", this.resolvePhoneNumber(context)))
        }

        this.locationTracker.requestUpdate()

        // Org config 75 is read as a maximum location age in minutes; a missing or non-numeric
        // value gives 0. Example: "10" with a 12-minute-old fix waits up to 3000 ms for a new fix;
        // with 0, any fix whose age is not negative is fetched again.
        val maxTimeLimitMins = ConfigurationStore.instance.orgConfigs.get(75)?.toLongOrNull() ?: 0L
        JMCoroutines.launch {
            var currentLocation = locationTracker.getCurrentLocation(0)
            if (currentLocation == null || ageMillis(currentLocation) >= maxTimeLimitMins * DateUtils.MINUTE_IN_MILLIS) {
                currentLocation = locationTracker.fetchLocation(3000L)
            }
            fetchCallCentre(currentLocation)
        }

        return this
    }

    fun getCallCentreDetails(): CallCentreDetails? {
        return this.callCentreDetails
    }

    fun getContext(): Context? {
        return contextRef.get()
    }

    /**
     * The 5000 ms added matches the delay startCountdown gives panicTimer. Example: countdown
     * started at 1_000_000 gives 1_005_000; any other state gives -1.
     */
    fun getCountdownDeadline(): Long {
        synchronized(this) {
            if (this.state == PanicState.COUNTDOWN) {
                return this.countdownStart + 5000L
            }
        }
        return -1L
    }

    /**
     * Returns the incident ID from the last known panic event.
     */
    fun getLastIncidentId(): Long {
        // Outside the panic states the stored id is ignored and -1 is returned; the stored value
        // defaults to -1 as well.
        if (!this.state.isPanic) {
            return -1L
        }
        return PreferenceStore.getLong(getContext(), "LastSosIncidentIdPrefKey", -1L)
    }

    fun canSendSos(): Boolean {
        return !sosSent
                && JulianDateTime.getElapsedTime(lastAttemptTime) >= MIN_SOS_ELAPSED_SECONDS
    }

    /**
     * The when is used as an expression, so it must stay exhaustive; a new Connectivity value will
     * not compile until it is classified here.
     */
    fun isConnected(): Boolean {
        val connectivity = channelRepo.getConnectivity()
        return when (connectivity) {
            Connectivity.Connected, Connectivity.Connecting_Chat -> true
            Connectivity.Unknown, Connectivity.No_Internet, Connectivity.Connecting, Connectivity.Connecting_Voice, Connectivity.Offline -> false
        }
    }

    fun removeCallCentreListener(listener: Runnable) {
        this.callCentreListeners.unregister("CallCentreChangeEvent", listener)
    }

    /**
     * Order matters: user details and SystemState are cleared before the state change, and the
     * stored incident id is reset to -1 after it. completedPanicId is passed to the repository
     * only and not checked against the stored id.
     */
    fun completeSos(completedPanicId: Long) {
        val context = getContext() ?: return
        val configStore = ConfigurationStore.instance
        UserDetailsFetcher().deferredRefreshUserDetails(context)
        configStore.setUserDetails(context, configStore.userDetails.setUserInSos(false), true)
        SystemState.getOrCreateInstance().updatePanic(false, false)
        incidentRepo.removeIncident(completedPanicId)
        this.state = PanicState.ROUTINE
        PreferenceStore.putLong(context, "LastSosIncidentIdPrefKey", -1L)
        IncommunicadoManager.setExceptionalState(ExceptionalReasons.SOS, false)
        this.communicationEvents.notifyListeners("CommunicationSuccess")
        sosSent = false
        // Starts the cool-down that canSendSos checks before another SOS.
        lastAttemptTime = JulianDateTime.getTimeMillis()
    }

    /**
     * Raises the SOS exceptional state even when the state is not BRACING_FOR_PANIC. Unlike
     * startCountdown, no timer is scheduled here.
     */
    fun startCountdownIfBracing() {
        IncommunicadoManager.setExceptionalState(ExceptionalReasons.SOS, true)
        if (this.state == PanicState.BRACING_FOR_PANIC) {
            this.state = PanicState.COUNTDOWN
            this.countdownStart = System.currentTimeMillis()
        }
    }

    fun addCallCentreListener(listener: Runnable) {
        this.callCentreListeners.register("CallCentreChangeEvent", listener)
    }

    /**
     * Needs initPtt to have found a channel with an externalId; otherwise it returns without
     * touching the repository.
     */
    fun subscribeIncident() {
        val incidentChannel: IncidentChannel = this.activeIncident ?: return

        val contactId: String = incidentChannel.externalId ?: return

        this.channelRepo.addListener(this)
        this.channelRepo.setChannelActive(contactId, true)
    }

    /** Starts talking on the SOS incident that initPtt set; false when the talk is refused. */
    fun startPtt(): Boolean = this.channelRepo.talkBlocking(true)

    /** Stops talking on the SOS incident that initPtt set. */
    fun stopPtt(): Boolean = this.channelRepo.talkBlocking(false)

    /**
     * Deactivates the channel chosen by initPtt; without an active incident or externalId, nothing
     * is deactivated.
     */
    fun unsubscribeIncident() {
        this.channelRepo.addListener(this)
        val incidentChannel: IncidentChannel = this.activeIncident ?: return

        val contactId: String = incidentChannel.externalId ?: return

        this.channelRepo.setChannelActive(contactId, false)
    }

    /**
     * Registering under both keys gives the listener the state changes as well as the incident id
     * and failure-count events.
     */
    fun addStateListener(listener: PanicStateListener): PanicModel {
        this.incidentListeners.register("OnStateChange", listener)
        this.incidentListeners.register("OnIncidentIdExistsEvent", listener)
        return this
    }

    fun removeStateListener(listener: PanicStateListener): PanicModel {
        this.incidentListeners.unregister("OnStateChange", listener)
        this.incidentListeners.unregister("OnIncidentIdExistsEvent", listener)
        return this
    }

    // === State Machine ===
    // ====================
    @Synchronized
    fun abortPanic() {
        // Pending upload jobs are cancelled only from MOVING_TO_PANIC and BRACING_FOR_PANIC. From
        // COUNTDOWN, updateState sees COUNTDOWN to ROUTINE and calls resetSosState, which cancels
        // the scheduled sendSos. PANIC and every other state are left unchanged.
        val newState = when (this.state) {
            PanicState.MOVING_TO_PANIC,
            PanicState.BRACING_FOR_PANIC -> {
                cancelPendingJobs()
                PanicState.ROUTINE
            }
            PanicState.COUNTDOWN -> PanicState.ROUTINE
            else -> this.state
        }
        this.state = newState
    }

    @Synchronized
    fun startPanic(context: Context, incidentId: Long, propagateToSystemState: Boolean = true) {
        // Ignores ids of 0 or less and calls made while already in PANIC.
        if (this.state != PanicState.PANIC && incidentId > 0) {
            applyIncidentIdPanic(context, incidentId, propagateToSystemState)
        }
    }

    @Synchronized
    fun startCountdown(source: AddressResult? = null): Boolean {
        // Raises the SOS exceptional state before the check, so it is set even when this returns
        // false.
        IncommunicadoManager.setExceptionalState(ExceptionalReasons.SOS, true)
        if (this.state == PanicState.ROUTINE) {
            // Clears any earlier countdown so only one scheduled sendSos exists.
            purgeTimer()
            this.state = PanicState.COUNTDOWN
            this.countdownStart = System.currentTimeMillis()
            // The timer task only posts to the main thread; sendSos then runs with the default
            // attributes and the location given here.
            panicTimer.schedule(object : TimerTask() {
                override fun run() {
                    launchOnMain { sendSos(defaultAttributes, source) }
                }
            }, 5000L)
            return true
        } else {
            return false
        }
    }

    @Synchronized
    fun setBracing(force: Boolean = true) {
        // force true turns ROUTINE into BRACING_FOR_PANIC and force false turns BRACING_FOR_PANIC
        // back into ROUTINE; every other pair leaves the state alone.
        this.state =
            if (this.state == PanicState.ROUTINE && force)
                PanicState.BRACING_FOR_PANIC
            else if (this.state == PanicState.BRACING_FOR_PANIC && !force)
                PanicState.ROUTINE
            else
                this.state
    }

    @Synchronized
    private fun tryMoveToPanic(): Boolean {
        // activeStates holds ROUTINE, COUNTDOWN and BRACING_FOR_PANIC only, so a second sendSos
        // during MOVING_TO_PANIC or PANIC returns false and starts no second upload.
        val isInSos = activeStates.contains(this.state)
        if (isInSos) {
            this.state = PanicState.MOVING_TO_PANIC
        }
        return isInSos
    }

    /**
     * Without a given location, blocks up to 1000 ms for a fix; this runs inside the upload
     * coroutine, not on the caller's thread.
     */
    private fun applyLocationDetails(json: JsonBuilder, location: AddressResult?) {
        var resolved = location
        if (resolved == null) {
            // Take some initial guesses
            val currentLoc = locationTracker.fetchLocation(1000L)
            resolved = if (currentLoc != null) {
                AddressResult.createFromLocation(AddressResult.Source.LatLong, currentLoc)
            } else {
                null
            }
        }
        if (resolved != null) {
            json.putAll(
                "Longtitude" to resolved.longitude,
                "Latitude" to resolved.latitude
            )
            // POIId is added only when placeId parses as a Long. Example: "123" adds 123, while
            // "abc" leaves POIId out.
            val placeId: Long? = resolved.placeId.toLongOrNull()
            if (placeId != null) {
                json.putAll("POIId" to placeId)
            }
        }
    }

    @Synchronized
    fun sendSos(
        attributes: SosAttributes = defaultAttributes,
        source: AddressResult? = null
    ): Boolean {
        val movedToPanic = tryMoveToPanic()
        if (movedToPanic) {
            // A fresh location is requested before the upload starts.
            locationTracker.requestUpdate()
            callSosServerApi(attributes, source)
        }
        return movedToPanic
    }

    /**
     * Maps the incident id to its channel and hands the channel's externalId to the repository as
     * the SOS incident, or "" when no channel is found. Returns true only when a channel was
     * found.
     */
    suspend fun initPtt(incidentId: Long?): Boolean {
        if (incidentId == null) return false
        this.activeIncident = this.channelRepo.getIncidentChannelId(incidentId)
        this.channelRepo.addListener(this)
        this.channelRepo.setSosIncidentId(this.activeIncident?.externalId ?: "")
        return this.activeIncident != null
    }

    private fun handleStateChange(from: PanicState, to: PanicState): Boolean {
        // updateState synchronizes on the companion, not on this instance.
        return updateState(this, from, to)
    }

    fun clearActiveIncident() {
        this.activeIncident = null
        this.channelRepo.setSosIncidentId("")
    }

    private fun registerListener(eventName: String, callback: EventListener) {
        this.communicationEvents.register(eventName, callback)
    }

    private fun unregisterListener(eventName: String, callback: EventListener) {
        this.communicationEvents.unregister(eventName, callback)
    }

    /**
     * Cancels every job queued in both countdownJobs and sosJobs.
     */
    private fun cancelPendingJobs() {
        val cancelAction: (Job) -> Unit = { job: Job -> cancelJob(job) }
        drain(countdownJobs, cancelAction)
        drain(sosJobs, cancelAction)
    }

    @Synchronized
    fun resetSosState() {
        // Called by updateState when a countdown returns to ROUTINE, so the pending timer cannot
        // fire sendSos afterwards.
        SystemState.getOrCreateInstance().updatePanic(false, false)
        purgeTimer()
    }

    @Synchronized
    private fun purgeTimer() {
        this.panicTimer.purge()
        this.panicTimer.cancelScheduled()
    }

    /**
     * setInSos changes the cached user details in memory; the userDetails read beforehand is then
     * stored, unless the context is gone.
     */
    private fun syncUserInSos(inSos: Boolean) {
        val userDetails = ConfigurationStore.instance.userDetails
        setInSos(inSos)
        val configStore = ConfigurationStore.instance
        val context = getContext() ?: return
        configStore.setUserDetails(context, userDetails, true)
    }

    // === API Communication ===

    /**
     * Uploads a new SOS incident to the backend, retrying until it is accepted
     * or an active SOS mission is found.
     */
    private fun callSosServerApi(attributes: SosAttributes, location: AddressResult?) {
        // Only runs after tryMoveToPanic has set MOVING_TO_PANIC; earlier uploads are cancelled
        // before a new one starts.
        if (this.state != PanicState.MOVING_TO_PANIC) return

        val ctx: Context = getContext() ?: return
        cancelPendingJobs()
        sosJobs.removeAll { job -> isJobDone(job) }
        val job = jobLauncher.launch {
            // Built once per upload, so every attempt in this run sends the same AssignedID, which
            // is the MD5 Base64 of this value.
            val missionId = System.currentTimeMillis().toString() + DeviceIdProvider.getDeviceId(ctx)
            val userDetails: UserDetails = ConfigurationStore.instance.userDetails
            val incidentDetails = JsonBuilder(
                "OpenedByClient" to 3,
                "MissionCreatorRole" to attributes.source
            )
            applyLocationDetails(incidentDetails, location)
            val json =
                JsonBuilder(
                    "AssignedID" to Md5Hasher.md5Base64(missionId),
                    "IncidentDetailsSection" to JsonBuilder(
                        "UpdatePolicy" to 1,
                        "IncidentDetailsData" to incidentDetails.getJson(),
                        "IsSos" to true
                    ),
                    "ContactPersonsSection" to JsonBuilder(
                        "ContactPersonRequestItems" to arrayOf(
                            JsonBuilder(
                                "ContactKindID" to 6,
                                "MobileUserID" to userDetails.userId
                            )
                        )
                    )
                ).toString()
            val url = buildUpsertUrl()
            NetworkConnectivityManager.getInstance(ctx).witnessAvailableNetwork()

            // Updated when a failed post finds an existing active mission.
            var incidentId = -1L
            val retry = Retry(jobLauncher)
            // Arguments are the initial back-off, the attempt limit and the maximum delay from the
            // companion constants.
            val sendAsync =
                retry.exponentialBackOffAsync(
                    SEND_BACK_OFF_INITIAL,
                    SEND_MAX_ATTEMPTS,
                    SEND_MAX_DELAY_SECS
                ) { attempt: Int ->
                    // Only post if we are still open
                    if (this@PanicModel.state != PanicState.MOVING_TO_PANIC) {
                        // Stops posting once the state has moved on, for example after abortPanic.
                        Retry.TrialResult<SendResult>(false)
                    } else {
                        val requestParams = ApiClient.RequestParams().withTimeouts(30, 30)
                        val apiResponse = jobLauncher.execute {
                            ApiClient().post(url, json, null, requestParams)
                        }
                        if (apiResponse.isSuccessful()) {
                            // A missing IncidentID gives -1, which the code after await treats as
                            // success without an incident.
                            val remoteIncidentId = apiResponse.body().optLong("IncidentID", -1L)
                            Retry.TrialResult(true, SendResult(remoteIncidentId))
                        } else {
                            // A rejected post counts as success when the cached user details
                            // already list a mission with status 151; that mission's id is then
                            // used.
                            val existingIncidentId = findActiveIncidentId()
                            if (existingIncidentId != null) {
                                incidentId = existingIncidentId
                                Retry.TrialResult(true, SendResult(incidentId))
                            } else {
                                // Listeners get the attempt number and a TempFailure event before
                                // the next attempt.
                                this@PanicModel.incidentListeners.notifyIncidentFailure(
                                    attempt,
                                    PanicState.MOVING_TO_PANIC
                                )
                                this@PanicModel.communicationEvents.notifyListeners("TempFailure")
                                Retry.TrialResult(
                                    null,
                                    SendResult(-1L, apiResponse.getError())
                                )
                            }
                        }
                    }
                }
            // Queued so cancelPendingJobs can cancel the retry loop as well as this outer job.
            sosJobs.add(sendAsync)

            val sendResult = sendAsync.await()
            // Example: body {"IncidentID": 987} gives 987, which stores the id, enters PANIC,
            // marks the user in SOS and then starts initPtt.
            if (sendResult.isSuccess()) {
                val sentIncidentId = sendResult.result?.incidentId ?: -1L
                if (sentIncidentId > 0) {
                    // Trigger user details update
                    UserDetailsFetcher().deferredRefreshUserDetails(ctx)
                    applyIncidentIdPanic(ctx, sentIncidentId)

                    this@PanicModel.communicationEvents.notifyListeners("CommunicationSuccess")
                } else {
                    // Trigger user details update
                    UserDetailsFetcher().deferredRefreshUserDetails(ctx)
                }
            } else {
                // After the final failure, SystemState panic is cleared and FinalFailure is sent;
                // the model state is not changed in this branch.
                SystemState.getOrCreateInstance().updatePanic(false, false)
                this@PanicModel.communicationEvents.notifyListeners("FinalFailure")
            }
        }
        sosJobs.add(job)
    }

    /**
     * Makes a blocking GET, so it must run off the main thread, as it does when called from
     * findCallCentre.
     */
    private fun fetchCallCentre(location: Location?) {
        val context = getContext() ?: return

        val configStore = ConfigurationStore.instance
        val urlBuilder = ServerUrlBuilder()
            .buildEncodedPath("ControlCenter/EmergencyPhone/json/#org/#org")
            .appendQueryParameter("MobileUserID", "" + configStore.getUserId())

        // Coordinates are sent only when validLatLong accepts them; otherwise the location
        // listener is armed so the next fix reruns findCallCentre.
        if (location != null && validLatLong(location)) {
            urlBuilder
                .appendQueryParameter("Lat", "" + location.latitude)
                .appendQueryParameter("Long", "" + location.longitude)
        } else {
            // Request an update and continue as if there is no location
            locationListener?.requestUpdate()
        }

        val response = ApiClient().get(urlBuilder.toString())
        if (response.isSuccessful()) {
            val body: JSONObject = response.body()
            // optString gives "" for a missing key, so each field falls back to the organisation
            // name or resolvePhoneNumber. Only a successful lookup is saved to preferences.
            val centre = CallCentreDetails(
                orEmpty(
                    body.optString("DisplayName"),
                    configStore.userDetails.organizationName
                ),
                orEmpty(body.optString("DispatchPhone"), resolvePhoneNumber(context))
            )
            centre.saveToPrefs(context)
            setCallCentre(centre)
        } else {
            setCallCentre(
                CallCentreDetails(
                    ConfigurationStore.instance.userDetails.organizationName,
                    resolvePhoneNumber(context)
                )
            )
        }
        this.callCentreListeners.runAll("CallCentreChangeEvent")
    }

    private fun setCallCentre(callCentreDetails: CallCentreDetails) {
        this.callCentreDetails = pendingCallCentre ?: callCentreDetails
    }

    /**
     * Same search as findActiveIncidentIdFallback: the first active mission whose
     * userIncidentLastStatus is 151.
     */
    private fun findActiveIncidentId(): Long? {
        val userDetails: UserDetails = ConfigurationStore.instance
            .userDetails
        for (missionData in userDetails.activeMissions) {
            if (missionData.userIncidentLastStatus == 151) {
                return missionData.incidentId
            }
        }
        return null
    }

    private fun findActiveIncidentIdFallback(): Long? {
        val userDetails: UserDetails = ConfigurationStore.instance
            .userDetails
        for (missionData in userDetails.activeMissions) {
            if (missionData.userIncidentLastStatus == 151) {
                return missionData.incidentId
            }
        }
        return null
    }

    /**
     * Ignores ids of 0 or less.
     */
    private fun applyIncidentIdPanic(context: Context, incidentId: Long, updateSystemState: Boolean = true) {
        if (incidentId <= 0) {
            return
        }
        // The id is stored before the state changes because the listeners notified by the state
        // setter may call getLastIncidentId, which reads this preference.
        PreferenceStore.putLong(context, "LastSosIncidentIdPrefKey", incidentId)
        this.state = PanicState.PANIC
        if (updateSystemState) {
            SystemState.getOrCreateInstance().updatePanic(true, true)
            incidentRepo.updateIncident(AppState.InSOS, incidentId)
        }
        val configStore = ConfigurationStore.instance
        // Stores the user as in SOS even when updateSystemState is false.
        configStore.setUserDetails(context, configStore.userDetails.setUserInSos(true), true)
        this.incidentListeners.notifyIncidentExists(incidentId)
        // initPtt runs asynchronously, so activeIncident is set some time after this returns.
        jobLauncher.launch { initPtt(incidentId) }
    }

    /**
     * Org config 82 wins and is copied into the "PhoneNumber" preference when it differs;
     * otherwise the stored value, "" by default, is returned. Example: config "5550100" with an
     * empty preference stores and returns "5550100".
     */
    private fun resolvePhoneNumber(context: Context): String? {
        val orgPhone: String? = ConfigurationStore.instance.orgConfigs.get(82)
        val existingPhone = PreferenceStore.getString(context, "PhoneNumber", "")
        if (orgPhone != null && !orgPhone.isEmpty()) {
            if (orgPhone != existingPhone) {
                PreferenceStore.putString(context, "PhoneNumber", orgPhone)
            }
            return orgPhone
        } else {
            return existingPhone
        }
    }

    /**
     * Runs only from init; SystemStateRegistrar events reach onWorkStatusChanged from this point
     * on.
     */
    private fun restoreState(context: Context) {
        val userDetails: UserDetails = ConfigurationStore.instance
            .userDetails

        this.setCallCentre(
            CallCentreDetails(
                userDetails.organizationName,
                this.resolvePhoneNumber(context)
            )
        )

        (CallbackRegistry.getInstance()
            .getOrCreate(
                "SystemStateRegistrar",
                SystemStateRegistrar::class.java
            ) as SystemStateRegistrar)
            .register("StateChangeEvent", systemStateListener!!)

        if (userDetails.isUserInSos()) {
            val lastId = getLastIncidentId()
            // Without a positive stored id, adopts the first status-151 mission: stores its id,
            // raises SystemState panic and notifies listeners.
            if (lastId <= 0) {
                val activeMission = userDetails.activeMissions
                    .firstOrNull { missionData -> missionData.userIncidentLastStatus == 151 }
                if (activeMission != null) {
                    PreferenceStore.putLong(context, "LastSosIncidentIdPrefKey", activeMission.incidentId)
                    SystemState.getOrCreateInstance().updatePanic(true, true)
                    this.incidentListeners.notifyIncidentExists(activeMission.incidentId)
                }
            }
            // PANIC is set whenever the user details say the user is in SOS, whether or not a
            // mission was found.
            this.state = PanicState.PANIC
            this.findCallCentre()
        } else {
            this.state = PanicState.ROUTINE
        }
    }

    /**
     * Writes the ids comma-separated in set order. Example: {12, 40} may be stored as "12,40".
     */
    private fun saveDialedIncidentIds(context: Context) {
        val builder = StringBuilder()
        var separator = ""
        for (id in dialedIncidentIds) {
            builder.append(separator)
            builder.append(id.toString())
            separator = ","
        }
        PreferenceStore.putString(
            context, "IncidentsEverDialed",
            builder.toString()
        )
    }

    private fun loadDialedIncidentIds(context: Context) {
        try {
            val dialedIds = PreferenceStore.getString(context, "IncidentsEverDialed", "")
            // Trailing empty pieces are dropped and an unparseable piece becomes -1. Example:
            // "12,x," loads as {12, -1}; a -1 entry changes nothing, because dialIfNeeded already
            // dials ids below 0 every time.
            for (id in dialedIds.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray())
                dialedIncidentIds.add(id.toLongOrNull() ?: -1L)

        } catch (ex: Exception) {
            // Unreadable stored ids are skipped
        }
    }

    private fun isJobDone(job: Job): Boolean {
        return job.isCancelled || job.isCompleted
    }

    /**
     * Exceptions thrown by cancel are discarded.
     */
    private fun cancelJob(job: Job) {
        try {
            job.cancel()
        } catch (ignore: Exception) {
        }
    }

    /**
     * Calls every live listener registered under the event name and passes the name to it.
     */
    private inner class CommunicationEventRegistry : WeakRegister<EventListener>() {
        fun notifyListeners(eventName: String) {
            for (listener in this.getCallees(eventName))
                listener.onEvent(eventName)
        }
    }

    /**
     * For each listener, onStateChanged comes first and then the hook for the new state; the
     * MOVING states have no hook. The SOS exceptional state is set inside the loop, so with no
     * listeners this method never changes it.
     */
    private inner class StateChangeRegistry : WeakRegister<PanicStateListener>(true) {
        fun dispatchStateChange(oldState: PanicState, newState: PanicState) {
            if (oldState != newState) {
                for (listener in this.getCallees("OnStateChange")) {
                    listener.onStateChanged(oldState, newState)
                    when (newState) {
                        PanicState.ROUTINE -> {
                            listener.onStateExited(oldState)
                            IncommunicadoManager.setExceptionalState(
                                ExceptionalReasons.SOS,
                                false
                            )
                        }
                        PanicState.COUNTDOWN -> listener.onBeforeStateChange(oldState)
                        PanicState.PANIC -> listener.onAfterStateChange(oldState)
                        PanicState.BRACING_FOR_PANIC -> listener.onReset()
                        else -> {}
                    }
                    if ((newState == PanicState.COUNTDOWN) || (newState == PanicState.MOVING_TO_PANIC) || (newState == PanicState.PANIC)) {
                        IncommunicadoManager.setExceptionalState(
                            ExceptionalReasons.SOS,
                            true
                        )
                    }
                }
            }
        }

        /**
         * Sent under "OnIncidentIdExistsEvent", the key addStateListener also uses.
         */
        fun notifyIncidentFailure(failureCount: Int, boundForState: PanicState) {
            for (listener in this.getCallees("OnIncidentIdExistsEvent"))
                listener.onFailureCountBound(failureCount, boundForState)
        }

        fun notifyIncidentExists(incidentId: Long) {
            for (listener in this.getCallees("OnIncidentIdExistsEvent"))
                listener.onIncidentChanged(incidentId)
        }
    }

    /**
     * One-shot trigger: requestUpdate arms it and the next location disarms it and reruns
     * findCallCentre. compareAndSet ensures only one of several close fixes starts the lookup.
     */
    private inner class LocationUpdateListener : LocationListener2 {
        private val needsUpdate = AtomicBoolean(false)
        fun requestUpdate() {
            needsUpdate.compareAndSet(false, true)
        }

        override fun onLocation(location: Location) {
            if (needsUpdate.compareAndSet(true, false)) {
                this@PanicModel.findCallCentre()
            }
        }

        override fun onLocationReported(location: Location) {}
    }

    /**
     * Forwards SystemState work-status changes to onWorkStatusChanged.
     */
    private inner class WorkStatusListener : StateChangeListener {
        override fun onStateChanged(
            source: Any, eventName: String,
            workStatus: SystemState.WorkStatus, preparednessLevel: SystemState.PreparednessLevel
        ) {
            this@PanicModel.onWorkStatusChanged(workStatus)
        }
    }

    /**
     * Lightweight container for SOS send result.
     */
    private data class SendResult(val incidentId: Long, val exception: Exception? = null)

    companion object {
        /**
         * Minimum value canSendSos requires from JulianDateTime.getElapsedTime since the last
         * completed SOS.
         */
        private const val MIN_SOS_ELAPSED_SECONDS = 3L
        private const val SEND_BACK_OFF_INITIAL = 1000
        private const val SEND_MAX_ATTEMPTS = 1
        private const val SEND_MAX_DELAY_SECS = 300

        /**
         * Companion instances shared by every caller; setSource on either one changes it for all
         * later sends.
         */
        val elevatedAttributes: SosAttributes = SosAttributes().setSource(5)
        val defaultAttributes: SosAttributes = SosAttributes()

        /**
         * Read only through current and written only inside synchronized companion methods.
         */
        private var instance: PanicModel? = null

        /**
         * The states from which sendSos may start an upload.
         */
        private val activeStates: Set<PanicState> by lazy { createActiveStates() }

        private fun createActiveStates(): Set<PanicState> {
            return setOf(PanicState.ROUTINE, PanicState.COUNTDOWN, PanicState.BRACING_FOR_PANIC)
        }

        val current: PanicModel?
            @Synchronized get() = instance

        @Synchronized
        fun getOrCreate(context: Context?): PanicModel? {
            var existing = current
            if (existing == null && context != null) {
                existing = PanicModel(context)
                instance = existing
            }
            return existing
        }

        /**
         * Marks the current user as in or out of SOS; leaving SOS also closes the active SOS mission.
         */
        fun setInSos(inSos: Boolean) {
            // Only the cached user details change; syncUserInSos or setUserDetails must store
            // them. When leaving, only the first mission with status 151 becomes inactive with
            // status 152.
            val user = ConfigurationStore.instance.userDetails
            user.setUserInSos(inSos)
            val missionDetails = user.activeMissions
            if (!inSos) {
                var activeMatch: UserDetails.MissionData? = null
                for (value in missionDetails) {
                    if (value.userIncidentLastStatus == 151) {
                        activeMatch = value
                        break
                    }
                }
                activeMatch?.isActiveInIncidentStatus = false
                activeMatch?.userIncidentLastStatus = 152
            }
        }

        private fun buildUpsertUrl(): String {
            return ServerUrlBuilder()
                .buildEncodedPath("Incident/Upsert/json/#org/#org").toString()
        }

        /**
         * Teardown runs inside one try block, so an exception there skips the remaining teardown
         * steps; the preference removal and instance reset still run.
         */
        @Synchronized
        fun shutdown() {
            val model = current
            if (model != null) {
                // Captured before locationListener is set to null below, so the listener can still
                // be removed afterwards.
                val listener = model.locationListener
                try {
                    model.cancelPendingJobs()

                    val systemState =
                        CallbackRegistry.getInstance().getOrCreate(
                            "SystemStateRegistrar",
                            SystemStateRegistrar::class.java
                        ) as SystemStateRegistrar
                    systemState.unregister("StateChangeEvent", model.systemStateListener)

                    WeakRegister.clearRegister(model.incidentListeners)
                    WeakRegister.clearRegister(model.callCentreListeners)
                    model.incidentListeners.clear()
                    model.callCentreListeners.clear()
                    model.panicTimer.cancel()
                    model.locationListener = null
                    model.systemStateListener = null
                    model.jobLauncher.close()
                } catch (ignore: Exception) {
                }
                if (model.getContext() != null) {
                    // Erases the dial history, so after a new getOrCreate the same incident may be
                    // dialed again.
                    PreferenceStore.removeKey(
                        model.getContext(),
                        "IncidentsEverDialed"
                    )
                    LocationRequest2.removeListener(listener)
                }
            }
            instance = null
        }

        /**
         * Performs the side effects of each real change and returns true so the setter notifies
         * listeners; repeating the same state returns false.
         */
        @Synchronized
        private fun updateState(
            model: PanicModel,
            previous: PanicState,
            newState: PanicState
        ): Boolean {
            if (previous != newState) {
                model.countdownStart =
                    if (newState === PanicState.COUNTDOWN)
                        System.currentTimeMillis()
                    else
                        -1
                // Example: COUNTDOWN to ROUTINE cancels the timer through resetSosState, marks the
                // user out of SOS and clears the active incident.
                if (newState === PanicState.ROUTINE) {
                    if (previous === PanicState.COUNTDOWN) model.resetSosState()
                    model.syncUserInSos(false)
                    model.clearActiveIncident()
                }
                // isInSos reads the new state, because the observable updates the state before
                // calling this; MOVING_TO_ROUTINE also keeps the user marked in SOS.
                if (model.isInSos() || (newState === PanicState.MOVING_TO_ROUTINE)) model.syncUserInSos(
                    true
                )
                return true
            }
            return false
        }
    }
}
