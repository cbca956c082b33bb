/*
 * Watches incidents whose details ask for an SOS once their SLA completion time passes, counts
 * down to that deadline, and starts the panic when it runs out. register() stores the application
 * context, hooks the JS bridge, system-state and incident listeners, and restores a persisted
 * deadline. Incident changes flow through scheduleIncidentPanic (query and track) and
 * onIncidentChangedForPreSos → setDeadline, which persists the deadline, starts a one-second tick
 * loop and schedules alarms. tick() feeds subscribers, plays warnings and calls runOnTimeVoid at
 * zero, while resetCountdown is reached from status changes, work-state changes and pruneTracked.
 * All of this shares pendingIncidentId, deadline, the two jobs and a weak context, so register
 * must run first or setDeadline and scheduling return early.
 */
package com.calvelia.nfresponder.apis.jsbridge.event_handlers.countdown_panic

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.fragment.app.FragmentActivity
import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.mission.MissionDetails
import app.net.ApiClient
import app.net.ApiResponse
import app.net.ServerUrlBuilder
import app.secure.storage.PreferenceStore
import app.time2.TimeUtil
import com.google.gson.Gson
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoController
import com.calvelia.nfresponder.apis.jsbridge.plugins.JsCallback
import com.calvelia.nfresponder.apis.jsbridge.plugins.JsPluginRegister
import com.calvelia.nfresponder.apis.lifecycle.ShellService
import com.calvelia.nfresponder.apis.model.configuration.AppCapabilities
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.fetchers.UserDetailsFetcher
import com.calvelia.nfresponder.apis.model.mission.IncidentChangeRegistrar
import com.calvelia.nfresponder.apis.model.mission.IncidentDetailsStore
import com.calvelia.nfresponder.apis.model.mission.IncidentStateActions
import com.calvelia.nfresponder.apis.model.mission.Query3CachedFetcher
import com.calvelia.nfresponder.apis.model.panic.PanicModel
import com.calvelia.nfresponder.apis.model.panic.PanicState
import com.calvelia.nfresponder.apis.model.pushnotifications.WakeupCallRepository
import com.calvelia.nfresponder.apis.model.pushnotifications.MessagePayload2
import com.calvelia.nfresponder.apis.model.systemstate.StateChangeListener
import com.calvelia.nfresponder.apis.model.systemstate.SystemState
import com.calvelia.nfresponder.apis.model.systemstate.SystemStateRegistrar
import com.calvelia.nfresponder.apis.ui.buildingblocks.CountdownSnoozeDialogue
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import com.calvelia.nfresponder.apis.utils.callbacks.SubscriberRegistry
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.threading.JMCoroutines
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.random.Random

/**
 * Handles occasions where a SOS could be expected.
 * 1. Tracks incidents that have SOS on SLA completion enabled.
 * 2. Counts down to the incident's SLA deadline, warning the user and scheduling alarms.
 * 3. When the deadline passes, the panic is started.
 * 4. Incident status or work status changes cancel a running countdown.
 */
class CountDownPanicHandler private constructor() {

    /**
     * Null until register(); every alarm call goes through ?., so alarms are silently skipped
     * before then.
     */
    private var alarmManager: AlarmManager? = null
    private val reportEventHandler = OnReportEvent()

    /**
     * Epoch milliseconds of the SLA deadline, or -1 when none is set; setDeadline schedules the
     * warning 60 * 1000 below it.
     */
    private var deadline: Long = -1L
    /**
     * Runs the one-second tick loop; its loop condition reads this field, so nulling it through
     * cancelDeadlineJob ends the loop.
     */
    private var deadlineJob: Job? = null
    /**
     * Polls for the incident to start the panic for; startPollForPanic's loop stops once this is
     * set to null.
     */
    private var panicJob: Job? = null

    // Listens for state changes and calls resetCountdown() if the work status is not one of the idle statuses
    private val stateListener = StateListener()

    /**
     * Replaces the subscription behind oldHandle with onTick and returns the new handle for the
     * next call or for unsubscribe. The activity is kept weakly, only to host the snooze dialog.
     */
    fun subscribe(
        activity: FragmentActivity,
        onTick: (pendingIncidentId: Long, secRemaining: Long, isCountingDown: Boolean) -> Unit,
        oldHandle: String
    ): String {
        reportEventHandler.activityRef = WeakReference(activity)
        tickSubscribers.unsubscribe(oldHandle)
        return tickSubscribers.subscribe(onTick)
    }

    private val tickSubscribers = TickSubscribers()

    fun unsubscribe(consumerId : String) {
        tickSubscribers.unsubscribe(consumerId)
    }

    /** Remember which incident we are trying to execute a panic call for. */
    private val pendingIncidentId = AtomicLong(EMPTY_STATE.incidentId)

    /**
     * Set the first time 10 s or fewer remain, so the call-centre lookup and video initialisation
     * run once per approach; cleared if more than 10 s remain again, for example after a snooze.
     */
    private var preSosWindow: Boolean = false

    /**
     * Only the pending incident id is checked, not the deadline, so a pending id with a past or
     * missing deadline still counts.
     */
    fun isCountingDown() : Boolean {
        return pendingIncidentId.get() > 0L
    }

    // Listens for incidents that we are supposed to be tracking
    private val incidentListener = IncidentListener()

    /**
     * Incidents whose fetched details confirmed activateSosWhenSlaDone; only these drive the
     * IncidentListener branches.
     */
    private val trackedIncidentIds: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    /**
     * Incidents already posted for a details query; the add in scheduleIncidentPanic stops repeat
     * queries until pruneTracked drops the id.
     */
    private val pendingIncidentIds: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    /**
     * Warning stage already sounded per incident, so onWarningTime can tell which warnings still
     * need to ring.
     */
    private val warningStates = ConcurrentHashMap<Long, WarningState>()

    private val gson = Gson()

    /**
     * Returns the backing concurrent set itself, so callers see later additions and removals.
     */
    fun getTrackedIncidentIds(): Set<Long> { return trackedIncidentIds }

    /**
     * Read once at construction. When true, the server raises the SOS: no local SOS alarm or
     * wakeup call is created, snoozes are sent to the server first, and after the deadline the
     * client only polls.
     */
    private val serverSosOnSlaIsOver =
        AppCapabilities.hasCapability(AppCapabilities.Capabilities.SupportServerSosOnSlaIsOver)

    /**
     * Incidents for which runOnTimeVoid has gone ahead while the panic was not ROUTINE; the add is
     * only evaluated in that case because of the && short-circuit.
     */
    private val countdownIds = ConcurrentSkipListSet<Long>()

    /** Registers the listeners and restores a saved deadline. */
    fun register(context: Context) {
        // The application context is kept, not the caller's, and only weakly; setDeadline,
        // clearStoredDeadline and incident scheduling all read it.
        contextRef = WeakReference(context.applicationContext)
        this.alarmManager =
            context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        with(CallbackRegistry.getInstance()) {
            getOrCreate("JSPlugin", JsPluginRegister::class.java)
                .register("reportEvent", reportEventHandler)
            getOrCreate("SystemStateRegistrar", SystemStateRegistrar::class.java)
                .register("StateChangeEvent", stateListener)
        }
        // Restores the pending id and deadline but does not start the tick loop; only setDeadline
        // launches it, and checkDeadline can run a single tick.
        restoreDeadline(context);

        // Cleared after restoring so every incident is queried and tracked afresh after
        // registration.
        trackedIncidentIds.clear()
        pendingIncidentIds.clear()

        IncidentChangeRegistrar.register(incidentListener)
    }

    /** Remove all listeners and reset the countdown. */
    private fun unregisterAll() {
        // Stops any poll first so its loop condition fails and it cannot start a panic after
        // teardown.
        try {
            panicJob?.takeIf { !it.isCancelled }?.cancel()
        } catch (e: Exception) {
            // ignored
        }
        panicJob = null
        // Must run before contextRef.clear(), because clearing the stored deadline needs the
        // context.
        clearStoredDeadline()

        // A negative id makes resetCountdown reset unconditionally; it also needs the context to
        // cancel both alarms, which is why the clear comes later.
        resetCountdown(-1L)

        // From here on setDeadline, clearStoredDeadline and incident scheduling return early until
        // register() runs again.
        contextRef.clear()

        tickSubscribers.clearAll()
        trackedIncidentIds.clear()
        pendingIncidentIds.clear()

        CallbackRegistry.getInstance()
            .getOrCreate("SystemStateRegistrar", SystemStateRegistrar::class.java)
            .unregister("StateChangeEvent", stateListener)
        CallbackRegistry.getInstance()
            .getOrCreate("JSPlugin", JsPluginRegister::class.java)
            .unregister("reportEvent", reportEventHandler)

        IncidentChangeRegistrar.unregister(incidentListener)
    }

    /**
     * Turns incident status changes into countdown starts and resets, then schedules tracking for
     * every incident seen.
     */
    private inner class IncidentListener : IncidentChangeRegistrar.OnIncidentChangeListener {
        override fun onIncidentChanged(
            eventType: IncidentChangeRegistrar.Event,
            incidentId: Long,
            statusId: Int
        ) {
            // Status 121 is in both sets. With no countdown, 120 or 121 starts one; while incident
            // 42 is pending, 121 or another active status for 42 takes the else branch and resets
            // it, while an active status for another tracked incident changes nothing.
            if (incidentId > 0L && trackedIncidentIds.contains(incidentId)) {
                if (!isCountingDown() && preSosStatusIds.contains(statusId)) {
                    onIncidentChangedForPreSos(incidentId)
                } else {
                    if (activeStatusIds.contains(statusId)) {
                        if (pendingIncidentId.get() == incidentId) {
                            resetCountdown(incidentId)
                        }
                    }
                }
            }

            // Reached for every event, tracked or not, so new incidents get queried and stale ones
            // pruned.
            val context = contextRef.get() ?: return
            scheduleIncidentPanic(context, incidentId)
        }
    }

    /**
     * Queries with forceQuery true. It starts a countdown only when the details have
     * activateSosWhenSlaDone and a positive completion time, setting the pending id before
     * setDeadline.
     */
    fun onIncidentChangedForPreSos(incidentId: Long) {
        val details = queryIncident(incidentId, true)
        val deadline : Long = details?.sla?.completionTime ?: EMPTY_STATE.deadline
        if (details != null && details.activateSosWhenSlaDone && deadline > 0L) {
            pendingIncidentId.set(incidentId)
            setDeadline(deadline, incidentId)
        }
    }

    /**
     * The incident is fetched with the RESPONDER setting type; forceQuery is passed through to the
     * fetcher.
     */
    fun queryIncident(incidentId: Long, forceQuery: Boolean = false): MissionDetails? {
        val details = Query3CachedFetcher.instance.fetchIncident(
            incidentId,
            Query3CachedFetcher.SettingType.RESPONDER,
            forceQuery
        )
        return details
    }

    /**
     * Returns the first active mission whose user last status is 151, or null when none has it
     * yet; the panic poll waits on this.
     */
    private fun findActiveLastStatusIncidentId(): Long? {
        val userDetails = ConfigurationStore.getInstance().userDetails
        return userDetails.activeMissions.firstOrNull { it.userIncidentLastStatus == 151}?.incidentId
    }

    /**
     * While a countdown runs, any work status outside idleWorkStatuses cancels it for the pending
     * incident.
     */
    private inner class StateListener : StateChangeListener {
        override fun onStateChanged(
            source: Any,
            eventName: String,
            workStatus: SystemState.WorkStatus,
            preparednessLevel: SystemState.PreparednessLevel
        ) {
            val isRelevant = isCountingDown() && !idleWorkStatuses.contains(workStatus)
            if (isRelevant) {
                    val pendingId = pendingIncidentId.get()
                    val incidentId = pendingId
                    resetCountdown(incidentId)
            }
        }
    }

    /**
     * JS bridge handler for reportEvent. An "SlaClicked" event during a countdown opens the snooze
     * dialog over overlayLayout.
     */
    inner class OnReportEvent : JsCallback {
        var activityRef: WeakReference<FragmentActivity> = WeakReference(null)

        override fun jsCallback(requestName: String, vararg requestData: Any?) {
            // The first request argument is expected to be the parsed event message.
            val message = requestData[0] as JsonParser2
            val name = message.getStringOrDefault("name", "None") ?: return
            // Without a live subscribed activity, no dialog is shown.
            val activity: FragmentActivity = activityRef.get() ?: return
            if (name.equals("SlaClicked", ignoreCase = true) && isCountingDown()) {
                val viewIds = arrayOf("1m", "2m", "5m", "10m")
                val minutes = longArrayOf(1, 2, 5, 10)
                // The labels, view ids and minutes arrays are parallel; the extension listener
                // returns whether the snooze was applied.
                CountdownSnoozeDialogue.show(
                    activity,
                    R.id.overlayLayout,
                    arrayOf("1m", "2m", "5m", "10m"),
                    viewIds,
                    minutes
                ).setExtensionListener { snoozeSeconds ->
                    val newDeadline = deadline + snoozeSeconds
                    val incidentId: Long = pendingIncidentId.get()

                    // Warnings are only re-armed when the pending incident has a warning state and
                    // the extended deadline leaves more than 60 s, so the first warning can sound
                    // again.
                    val warnState = warningStates[incidentId]
                    if (incidentId > 0L && warnState != null
                        && TimeUtil.remainingSecondsUntil(newDeadline) > 60
                    ) {
                        if (warnState == WarningState.FIRST_WARNING || warnState == WarningState.FINAL_WARNINGS) {
                            warningStates[incidentId] = WarningState.NONE
                        }
                    }
                    var result: Boolean = true
                    // With server SOS, the upsert runs through JMCoroutines.withContext and the
                    // local deadline moves only if the server accepted it.
                    if (serverSosOnSlaIsOver) {
                        result = JMCoroutines.withContext {
                            return@withContext buildUpsertRequest(newDeadline).isSuccessful()
                        }
                    }
                    if (result)
                        // Uses the default pending incident id; this persists the new deadline,
                        // restarts the tick loop, reschedules alarms and sets the warning state to
                        // NONE.
                        setDeadline(newDeadline)
                    return@setExtensionListener result
                }
            }
        }


        /**
         * Formats newTime as UTC ISO-8601 with milliseconds (epoch 0 gives
         * "1970-01-01T00:00:00.000Z") and posts it as the pending incident's SLA completion time
         * with UpdatePolicy 1.
         */
        private fun buildUpsertRequest(newTime: Long): ApiResponse {
            val dateFormat: DateFormat =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val dateString = dateFormat.format(Date(newTime))

            val json = JsonBuilder(
                "OrgID" to ConfigurationStore.getInstance().orgId,
                "IncidentID" to pendingIncidentId.get(),
                "IncidentDetailsSection" to JsonBuilder(
                    "UpdatePolicy" to 1,
                    "IncidentDetailsData" to JsonBuilder(
                        "IncidentSLA" to JsonBuilder(
                            "CompletionTime" to dateString,
                        )
                    )
                ),
            )
            val url = ServerUrlBuilder().buildApiPath("incident/upsert/json/#org/#org").toString()
            return ApiClient().post(url, json.toString())
        }
    }

    /**
     * Calls each registered tick callback in turn on the calling thread.
     */
    private class TickSubscribers : SubscriberRegistry<(Long, Long, Boolean) -> Unit>() {
        fun notifyTick(tickingIncidentId: Long, secRemaining: Long, isCounting: Boolean) {
            for (tick in getCallbacks()) {
                tick(
                    tickingIncidentId,
                    secRemaining,
                    isCounting
                )
            }
        }
    }

    /**
     * Prunes first so ids that left the relevant statuses are dropped and can be queried again
     * later. A failed add means the incident was already posted, so it is not queried twice.
     */
    private fun scheduleIncidentPanic(context: Context, incidentId: Long) {
        pruneTracked(incidentId)

        if (!pendingIncidentIds.add(incidentId))
            return // already scheduled

        val incidentThread = IncidentStateActions.getThreadFor(incidentId)
        // Runs on the incident's own thread from IncidentStateActions. If the details ask for SOS
        // on SLA completion, the incident becomes tracked, and a cached last status of 115 is
        // reported as 110 in the background.
        incidentThread.post(Runnable {
            val details = queryIncident(incidentId)
            if (details != null && details.activateSosWhenSlaDone) {
                trackedIncidentIds.add(incidentId)
                val current = IncidentDetailsStore.findDetails(incidentId)
                if (current != null && current.lastStatusId == 115) {
                    IncidentStateActions.reportStateInBackground(context, incidentId, 110)
                }
            }
        })
    }

    /**
     * Does nothing for a past deadline or without a context. Otherwise it resets the incident's
     * warning state, persists {incidentId, deadline} under "CountdownSosDeadline" and restarts the
     * tick loop.
     */
    fun setDeadline(deadline: Long, incidentId: Long = pendingIncidentId.get()) {
        if (TimeUtil.isPast(deadline)) return
        val context = contextRef.get()?: return;
        warningStates[incidentId] = WarningState.NONE
        val saved = gson.toJson(SavedState(incidentId, deadline))
        PreferenceStore.putString(context, "CountdownSosDeadline", saved)
        cancelDeadlineJob()
        this.deadline = deadline
        // cancelDeadlineJob has just nulled the field, so the elvis always launches a fresh loop:
        // first tick after 100 ms, then one per second while the job is set and a countdown is
        // pending.
        deadlineJob = deadlineJob ?: JMCoroutines.launch {
            delay(100);
            while (deadlineJob != null && isCountingDown()) {
                tick(context)
                delay(1000);
            }
        }

        // For deadline T, the warning alarm is at T − 60 s and the SOS alarm at T. scheduleAlarm
        // skips past times, so with under a minute left only the SOS alarm is set.
        scheduleAlarm(context, AlarmType.WARNING, this.deadline - 60 * 1000)
        if (!serverSosOnSlaIsOver)
            scheduleAlarm(context, AlarmType.SOS, this.deadline)
    }

    private fun clearStoredDeadline() {
        val ctx = contextRef.get()?: return;
        PreferenceStore.removeKey(ctx, "CountdownSosDeadline")
    }

    /**
     * Restores only when no valid deadline is held in memory. A deadline that passed more than 10
     * s ago is deleted; one that passed 5 s ago is kept, and the next tick then goes straight to
     * runOnTimeVoid.
     */
    private fun restoreDeadline(context: Context?) {
        if (context == null || TimeUtil.isInvalidTimestamp(deadline) == false)
            return
        val rawJson = PreferenceStore.getString(context!!, "CountdownSosDeadline", "")
        // An empty or malformed preference value falls back to EMPTY_STATE instead of throwing.
        val saved: SavedState = try {
            gson.fromJson(rawJson, SavedState::class.java) ?: EMPTY_STATE
        } catch (e: Exception) {
            EMPTY_STATE
        }
        val stored = saved.deadline
        if (TimeUtil.elapsedSecondsSince(stored) > 10) {
            PreferenceStore.removeKey(context, "CountdownSosDeadline")
        } else {
            // compareAndSet fills the pending id only when none is set, so a countdown already
            // started is not overwritten.
            pendingIncidentId.compareAndSet(EMPTY_STATE.incidentId, saved.incidentId)
            deadline = stored
        }
    }

    /**
     * Runs one tick outside the loop, for example when a wake-up arrives.
     */
    fun checkDeadline(context: Context) {
        tick(context)
    }

    /**
     * Timer runs each second and calls this.
     * Executes voids if deadline reached.
     * Executes warnings if appropriate
     * Notifies listeners.
     */
    private fun tick(context: Context) {
        val pendingId = pendingIncidentId.get()

        // No pending incident means nothing to check, notify or warn about.
        if (pendingId <= 0L ) {
            return;
        }

        val secRemaining = TimeUtil.remainingSecondsUntil(deadline)

        // Ensure having a job means we are counting down.
        if (!isCountingDown()) {
            cancelDeadlineJob()
        } else if (secRemaining <= 0) {
            runOnTimeVoid(context)
        } else if (secRemaining > 10) {
            if (preSosWindow) {
                preSosWindow = false
            }
        } else if (secRemaining <= 10L && !preSosWindow) {
            // once per sla
            val panicModel = PanicModel.getOrCreate(context)
            panicModel?.findCallCentre()
            val vc = VideoController()
            vc.isInitialising(context)
            preSosWindow = true
        }

        // Subscribers are notified only while time remains; the zero tick comes from refreshOnce
        // after a reset.
        if (this.isNotEmptyTicks() && secRemaining > 0) {
            val isCounting = isCountingDown()
            tickSubscribers.notifyTick(pendingId, secRemaining, isCounting)
        }

        if (isCountingDown()) {
            // Remaining 60 and then 59 both map to FIRST_WARNING, but only the first rings because
            // onWarningTime moves the state on. Any value of 10 or less, zero and below included,
            // maps to FINAL_WARNINGS.
            val warning = if (secRemaining in 59L..60L)
                WarningState.FIRST_WARNING
            else if (secRemaining <= 10L)
                WarningState.FINAL_WARNINGS
            else null

            if (warning != null)
                onWarningTime(context, warning, pendingId)
        }
    }

    /** Starts the panic once the deadline has been reached. */
    fun runOnTimeVoid(context: Context) {
        // Runs on main. With 1–60 s left it waits out the remainder, with more than 60 s (for
        // example after a snooze) it gives up, and at zero or below it proceeds at once.
        launchOnMain {
            val remaining = TimeUtil.remainingSecondsUntil(deadline)
            if (remaining in 1L..60L) {
                delay(remaining * 1000)
            } else if (remaining > 60L)
                return@launchOnMain
            val panicModel = PanicModel.getOrCreate(context) ?: return@launchOnMain

            // Ensure we start only once per incident
            val incidentId = pendingIncidentId.get()
            if (incidentId <= 0L) return@launchOnMain // without incident, no panic.
            val panicState = panicModel.state
            // Duplicates are only blocked while the panic is not ROUTINE; in ROUTINE the start
            // goes ahead and countdownIds is not touched.
            if (panicState != PanicState.ROUTINE && !countdownIds.add(incidentId)) {
                return@launchOnMain // Duplicate timer prevented
            }

            cancelAlarm(context.applicationContext, AlarmType.WARNING)
            if (!serverSosOnSlaIsOver)
                cancelAlarm(context.applicationContext, AlarmType.SOS)
            // Any running panic is aborted first. Without server SOS a new SOS is sent with the
            // elevated attributes; with it, the server is expected to raise the SOS and the client
            // only polls.
            if (!serverSosOnSlaIsOver) {
                panicModel.abortPanic()
                panicModel.sendSos(PanicModel.elevatedAttributes)
            }
            else
                panicModel.abortPanic()

            cancelDeadlineJob()

            // Polls when the server raises the SOS or when the panic model has no last incident
            // id, and never starts a second poll while one is running.
            if (serverSosOnSlaIsOver || panicModel.getLastIncidentId() < 0)
                if (panicJob == null) {
                    panicJob = startPollForPanic(context, panicModel)
                }
        }
    }

    /**
     * Polls on the JMCoroutines context, refreshing user details every random 1–4 s until an
     * active mission reaches status 151 or panicJob is nulled by a reset. The panic then starts
     * for that mission's incident.
     */
    private fun startPollForPanic(context: Context, panicModel: PanicModel): Job {
        return launchOnMain {
            val random = Random(System.nanoTime())
            val latestId = JMCoroutines.withContext {
                var latestId = findActiveLastStatusIncidentId()
                while (latestId == null && panicJob != null) {
                    val delay: Long = random.nextLong(1000L, 4000L)
                    delay(delay);
                    UserDetailsFetcher().refreshUserDetails(context)
                    latestId = findActiveLastStatusIncidentId()
                }
                return@withContext latestId
            }
            if (latestId != null)
                panicModel.startPanic(context, latestId)
            panicJob = null;
        }
    }

    /**
     * Push-driven start: stops the tick loop and any poll, then starts the panic for the given
     * incident directly, passing true as the third argument.
     */
    private fun onTimeVoidPush(context: Context, incidentId: Long) {
        launchOnMain {
            cancelDeadlineJob()
            panicJob?.cancel()
            panicJob = null
            PanicModel.getOrCreate(context)?.startPanic(context, incidentId, true)
        }
    }

    /**
     * The request code comes from alarmType.code, so WARNING and SOS keep separate PendingIntents.
     * FLAG_UPDATE_CURRENT lets rescheduling replace the extras, and cancelAlarm rebuilds the same
     * intent so the cancel matches it.
     */
    private fun alarmIntent(context: Context, alarmType: AlarmType): PendingIntent {
        var intent: Intent =
            ShellService.createIntent(context)
                .setAction(ShellService.wakeUpAction)
        intent.putExtra("WakeyClassExtra", CountdownPanicWakeupHandler::class.java)
        intent.putExtra("CountdownSosWakeupReason", alarmType.name)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT.or(PendingIntent.FLAG_MUTABLE)
        return PendingIntent.getService(context, alarmType.code, intent, flags)
    }

    /**
     * Past times are ignored. Without server SOS, a wakeup call is also stored 30 s after the
     * alarm time, keyed by the alarm type name so rescheduling replaces it.
     */
    private fun scheduleAlarm(context: Context, alarmType: AlarmType, alarmTime: Long) {
        if (TimeUtil.isPast(alarmTime)) return

        if (!serverSosOnSlaIsOver) {
            WakeupCallRepository.upsertWakeupCall(
                Date(alarmTime + 30 * 1000),
                MessagePayload2().withPurpose(alarmType.name),
                alarmType.name
            )
        }
        val alarmIntent = alarmIntent(context, alarmType)
        alarmManager?.set(
            AlarmManager.RTC_WAKEUP, alarmTime,
            alarmIntent
        )
    }

    /**
     * Shares the instance lock with resetCountdown, so resets and job cancellation do not
     * interleave.
     */
    @Synchronized
    private fun cancelDeadlineJob() {
        deadlineJob?.takeIf { !it.isCancelled }?.cancel()
        deadlineJob = null
    }

    /**
     * Cancel a pending void-inevitable countdown function.
     * The incident of interest is probably in an END state.
     */
    @Synchronized
    private fun resetCountdown(incidentId: Long) {
        // The saved deadline, the poll and the alarms are cleared whatever id is passed. The
        // countdown itself is only stopped when the id is negative (forced) or equals the pending
        // one; resetCountdown(7) while 42 is pending leaves 42's tick loop running.
        clearStoredDeadline()
        if (incidentId < 0 || pendingIncidentId.compareAndSet(incidentId, EMPTY_STATE.incidentId)) {
            cancelDeadlineJob()
            if (incidentId < 0) pendingIncidentId.set(EMPTY_STATE.incidentId)
            // Called before deadline is set to -1, so the final tick still measures from the old
            // deadline.
            refreshOnce(incidentId);
            deadline = -1L
        }
        panicJob?.cancel()
        panicJob = null
        val context = contextRef.get() ?: return
        if (!serverSosOnSlaIsOver)
            cancelAlarm(context, AlarmType.SOS)
        cancelAlarm(context, AlarmType.WARNING)
    }

    // Sends one last tick to the subscribers after the countdown ends.
    private fun refreshOnce(incidentId: Long) {
        // After one second, sends a last tick with the remaining time clamped at 0 and the current
        // counting flag, normally false by then. Forced resets with a negative id send nothing.
        if (incidentId > 0L) {
            val remaining = TimeUtil.remainingSecondsUntil(deadline)
            val remaining2 = if (remaining > 0) remaining else 0L
            launchOnMain {
                delay(1000L);
                tickSubscribers.notifyTick(incidentId, remaining2, isCountingDown())
            }
        }
    }

    private fun isNotEmptyTicks(): Boolean {
        return !tickSubscribers.isEmpty()
    }

    /**
     * Also deletes the wakeup call stored under the type name, even when server SOS means none was
     * stored.
     */
    private fun cancelAlarm(context: Context, alarmType: AlarmType) {
        alarmManager?.cancel(alarmIntent(context, alarmType))
        WakeupCallRepository.deleteWakeupCall(alarmType.name) // sos/warning
    }

    /**
     * Persisted through Gson as JSON under "CountdownSosDeadline".
     */
    private data class SavedState(val incidentId: Long, val deadline: Long)

    /**
     * Empty before register() and after unregisterAll(); most paths return early while it is
     * empty.
     */
    private var contextRef: WeakReference<Context> = WeakReference(null)

    /**
     * code is the PendingIntent request code; name is the wakeup reason extra and the wakeup-call
     * key.
     */
    enum class AlarmType(val code: Int) {
        WARNING(1),
        SOS(2),
    }

    /**
     * Stages only move forward, NONE → FIRST_WARNING → FINAL_WARNINGS, until setDeadline or a
     * snooze resets them to NONE.
     */
    enum class WarningState {
        NONE,
        FIRST_WARNING,
        FINAL_WARNINGS
    }

    companion object {
        /**
         * -1 in both fields marks "no incident" and "no deadline".
         */
        private val EMPTY_STATE = SavedState(-1L, -1L)

        val warningTag: String = "WARNING"

        val sosTag: String = "SOS"

        /**
         * Single shared instance, created on first access by Kotlin's default synchronized lazy.
         */
        private val instanceLazy: Lazy<CountDownPanicHandler> =
            lazy { CountDownPanicHandler() }

        val instance: CountDownPanicHandler by instanceLazy


        /**
         * A push start goes through the same prune, query and track path as an incident change.
         */
        fun onTimeVoidPushStart(context: Context, incidentId: Long) {
            instance.scheduleIncidentPanic(context, incidentId)
        }

        fun onTimeVoidPush(context: Context, incidentId: Long) {
            instance.onTimeVoidPush(context, incidentId)
        }

        /**
         * Plays a warning sound once per warning stage of the given incident.
         */
        fun onWarningTime(
            context: Context,
            reason: WarningState,
            incidentId: Long = instance.pendingIncidentId.get()
        ) {
            // For FIRST_WARNING it drops the call when under 1 s or at least 120 s remain, and
            // with 65–120 s left it delays by the whole remaining time before going on.
            launchOnMain {
                if (reason == WarningState.FIRST_WARNING) {
                    val remaining = TimeUtil.remainingSecondsUntil(instance.deadline)
                    if (remaining < 1L)
                        return@launchOnMain
                    if (remaining in 65L until 121L)
                        delay(remaining * 1000)
                    else if (remaining in 120L..Int.MAX_VALUE)
                        return@launchOnMain
                }

                // NONE rings for any reason; FIRST_WARNING rings only when moving to
                // FINAL_WARNINGS; FINAL_WARNINGS rings on every FINAL_WARNINGS call. Since tick
                // sends FINAL_WARNINGS each second at 10 s or less, the sound repeats every second
                // during that stretch.
                var state = instance.warningStates[incidentId] ?: WarningState.NONE
                var showAlert = false
                when (state) {
                    WarningState.NONE -> {
                        showAlert = true
                        state = reason
                    }

                    WarningState.FIRST_WARNING -> {
                        if ((reason == WarningState.FINAL_WARNINGS)) {
                            showAlert = true
                            state = WarningState.FINAL_WARNINGS
                        }
                    }

                    WarningState.FINAL_WARNINGS -> {
                        if (reason == WarningState.FINAL_WARNINGS) {
                            showAlert = true
                            state = WarningState.FINAL_WARNINGS
                        }
                    }
                }
                if (showAlert) {
                    val ringtone =
                        RingtoneManager.getRingtone(
                            context.applicationContext,
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        )
                    ringtone.play()
                }
                // Written after the decision, so a later call with the same reason sees the stage
                // already reached.
                instance.warningStates[incidentId] = state
            }
        }

        fun unregisterAll() {
            instance.unregisterAll()
        }

        /**
         * Statuses that start a countdown for a tracked incident when none is running.
         */
        private val preSosStatusIds = setOf(
            120,
            121,
        )

        /**
         * Statuses that cancel the countdown when reported for the pending incident.
         */
        private val activeStatusIds = setOf(
            200,
            201,
            250,
            251,
            252,
            253,
            300,
            301,
            20,
            121,
            115,
        )
        /**
         * Statuses under which pruneTracked keeps an incident tracked and pending.
         */
        private val relevantStatusIds = setOf(
            10,
            21,
            100,
            101,
            110,
            111,
            115,
            120,
            121,
            311,
        )
        /**
         * Work statuses that leave a running countdown alone; any other status resets it.
         */
        private val idleWorkStatuses = setOf(
            SystemState.WorkStatus.AWAY, SystemState.WorkStatus.ROUTINE, SystemState.WorkStatus.EN_ROUTE,
            SystemState.WorkStatus.ON_SCENE, SystemState.WorkStatus.IN_ESCORT,
        )

    }

    /**
     * Builds the relevant set from active missions in the user details plus cached incident
     * details with a relevant status, and always keeps keepIncidentId when it is positive. Ids
     * outside the set leave both tracking sets, and a pending countdown outside it is reset.
     */
    fun pruneTracked(keepIncidentId: Long) {
        val logStatements = mutableListOf<String>()
        logStatements += "Sanitising"
        run {
            val relevants = buildSet {
                val userDetails = ConfigurationStore.getInstance().userDetails
                val onlineRelevant: Set<Long> =
                    userDetails.activeMissions.filter {
                        it.userIncidentLastStatus in relevantStatusIds
                    }.map { it.incidentId }.toMutableSet()
                val cachedRelevant = IncidentDetailsStore.getAllDetails().filter {
                    it.lastStatusId in relevantStatusIds
                }.map { it.incidentId }
                addAll(onlineRelevant.plus(cachedRelevant))
                if (keepIncidentId > 0L)
                    add(keepIncidentId)
            }
            logStatements += "relevants:[" + relevants.joinToString(",") + "]"

            pendingIncidentIds.removeAll { !relevants.contains(it) }
            trackedIncidentIds.removeAll { !relevants.contains(it) }
            val pendingId = pendingIncidentId.get()
            if (pendingId > 0L && !relevants.contains(pendingId)) {
                logStatements += "removing " + pendingId + ", not relevant"
                resetCountdown(pendingId)
            }
        }

    }
}
