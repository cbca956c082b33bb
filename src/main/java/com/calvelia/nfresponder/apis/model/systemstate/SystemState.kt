package com.calvelia.nfresponder.apis.model.systemstate

import android.content.Context
import android.location.Location
import app.json2.JsonBuilder
import app.secure.storage.PreferenceStore
import app.time2.TimeUtil
import app.net.ApiClient
import app.net.ApiResponse
import app.net.ResponseListener
import app.net.ServerUrlBuilder
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.UpsertAggregator
import com.calvelia.nfresponder.apis.model.configuration.datastructs.UserDetails
import com.calvelia.nfresponder.apis.model.configuration.fetchers.UserDetailsFetcher
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import com.calvelia.nfresponder.apis.utils.connectivity.NetworkConnectivityManager
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import geo.isValid
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * Maintains the state information of this responding device and drives the
 * "status update" server operation as well as the status notifications to
 * registered clients.
 */
class SystemState {

    /**
     * System state can be in any of the following work status values.
     *
     *
     * Most significant work states are:
     *
     *  * PANIC.
     *  * IN_ESCORT.
     *  * EN_ROUTE.
     *  * ON_SCENE.
     *
     */
    enum class WorkStatus {
        AWAY,
        /** Default work status.  */
        ROUTINE,
        EN_ROUTE,
        ON_SCENE,
        /** Work status while escorting.  */
        IN_ESCORT,
        /** Work status when PANIC state goes true.  */
        PANIC
    }

    /**
     * System state can be in any of the following preparedness level values.
     * These preparedness levels correspond to the user availability server
     * ids as follows:
     *
     *  * ONLINE = 1.
     *  * OFFLINE = 2.
     *  * STATIC = 3.
     */
    enum class PreparednessLevel {
        OFFLINE,
        STATIC,
        ONLINE
    }

    private var workStatus = WorkStatus.ROUTINE
    private var preparednessLevel = PreparednessLevel.ONLINE

    private var inEscort = false
    /**
     * Holds the last status other than PANIC, so leaving panic returns to what was in effect
     * before it.
     */
    private var lastWorkStatus = workStatus

    private var contextRef: WeakReference<Context>? = null
    private var permissionResolver: PermissionProfileResolver? = null
    private var registrar: SystemStateRegistrar? = null

    private val initialized = AtomicBoolean(false)
    private val forced = AtomicBoolean(false)
    private val networkListener = ConnectivityListener()

    /**
     * Notes the fact there is now escort or that the escorting has ended.
     */
    fun withInEscort(inEscort: Boolean): SystemState {
        // Re-derives status from user details; nothing changes if the context is gone or the
        // availability id is invalid.
        this.inEscort = inEscort
        syncFromUserDetails()
        return this
    }

    @Synchronized
    private fun updateWorkStatus(newStatus: WorkStatus) {
        if (workStatus == newStatus) {
            return
        }
        // While the forced flag is set, this drops every change, including the return from PANIC;
        // only a later updatePanic call with force false clears it.
        if (!forced.get()) {
            applyWorkStatus(newStatus, true)
        }
    }

    /**
     * Either assigns "PANIC" state or remove it and bring back the state before panic.
     *
     * @param panic flag to enable or disable panic work status.
     * @param force when set, later restores of the previous work status are suppressed.
     */
    @Synchronized
    fun updatePanic(panic: Boolean, force: Boolean) {
        // Set before the branch below, so updatePanic(false, true) leaves PANIC in place because
        // the restore is then suppressed.
        forced.set(force)
        if (panic) {
            // PANIC is saved locally and dispatched but not reported to the server from here.
            applyWorkStatus(WorkStatus.PANIC, false)
        } else {
            restorePreviousStatus()
        }
    }

    private fun applyWorkStatus(newStatus: WorkStatus, andInformServer: Boolean) {
        workStatus = newStatus
        publishState(newStatus, preparednessLevel, null, andInformServer)
    }

    /**
     * Sets the associated preparedness level.
     *
     * @param preparednessLevel the preparedness level value.
     * @param explicitLocation the location (if any) to be associated while making this state
     * update. Set null to ignore.
     */
    @JvmOverloads
    fun setPreparednessLevel(preparednessLevel: PreparednessLevel, explicitLocation: Location? = null) {
        // Requests made while not communicable are stored as OFFLINE.
        this.preparednessLevel =
            if (contextInternal?.let(IncommunicadoManager::isIncommunicado) == true)
                preparednessLevel
            else PreparednessLevel.OFFLINE

        // This passes the requested level, not the stored one; publishState re-checks
        // communicability itself.
        publishState(workStatus, preparednessLevel, explicitLocation, true)
    }

    /**
     * Given a status code, return the associated "WORK STATUS" value.
     *
     * @param statusCode the state.
     * @return the "work status" corresponding to the specified "statusCode".
     */
    fun statusForCode(statusCode: Int): WorkStatus {
        return statusFromCode(statusCode)
    }

    fun getRegistrar(): SystemStateRegistrar? {
        return registrar
    }

    /**
     * Determines from the permission profile whether this device should consider itself
     * as a responder or not.
     *
     * @return true if device responder state is true, false otherwise.
     */
    fun isResponderActive(): Boolean {
        // Either permission suffices; before start() there is no resolver, so this is false.
        return (permissionResolver?.isResponderRoleEnabled ?: false) ||
                (permissionResolver?.isActiveRescuePermission() ?: false)
    }

    /**
     * Kicks off this singleton object initialization for its internal state.
     *
     * @param context any context reference.
     * @return this system state object instance, or null if the life cycle shell is not ready.
     */
    fun start(context: Context): SystemState? {
        if (!LifeCycleShell.isSetupComplete(context)) {
            // Deleting the saved level makes the next successful start report ONLINE to the server
            // instead of syncing from user details.
            PreferenceStore.deleteKey(context, "SavedPreparednessLevel")
            return null
        }

        // Runs once per instance; later calls only return this. stop() discards the instance, so a
        // new one initialises again.
        if (initialized.compareAndSet(false, true)) {
            // Read before anything is written. Absent means this is a first start, so ONLINE is
            // reported; present means state is taken from user details.
            val alreadySet = PreferenceStore.contains(context, "SavedPreparednessLevel")

            permissionResolver = PermissionProfileResolver()
            val isCommunicable = IncommunicadoManager.isIncommunicado(context)
            // Held weakly. Once it is cleared, publishState and the sync calls return without
            // saving, sending or dispatching.
            contextRef = WeakReference(context.applicationContext)
            // valueOf throws if the stored name is not a WorkStatus constant.
            workStatus = WorkStatus.valueOf(loadSavedWorkStatus(context, WorkStatus.ROUTINE.name))
            preparednessLevel = if (isCommunicable)
                PreparednessLevel.valueOf(
                    PreferenceStore.getString(context, "SavedPreparednessLevel", PreparednessLevel.ONLINE.name)
                )
            else PreparednessLevel.OFFLINE

            registrar = CallbackRegistry.getInstance().getOrCreate(
                "SystemStateRegistrar",
                SystemStateRegistrar::class.java
            ) as SystemStateRegistrar

            NetworkConnectivityManager.getInstance(context).addListener(networkListener)
            if (isCommunicable) {
                if (alreadySet) {
                    syncFromUserDetails()
                } else {
                    // First start: ONLINE is uploaded directly, and local state is published only
                    // when the result arrives.
                    reportInBackground(PreparednessLevel.ONLINE, null)
                }
            }
        }

        return this
    }

    fun syncFromUserDetails(): Boolean {
        contextInternal?.let {
            // The ONLINE request is still downgraded to OFFLINE by publishState while not
            // communicable.
            if (!IncommunicadoManager.isIncommunicado(it)) {
                setPreparednessLevel(PreparednessLevel.ONLINE)
                return false
            }
            val userDetails = ConfigurationStore.instance.userDetails
            val statusId = userDetails.availabilityId
            // An invalid id leaves both fields unchanged and returns false.
            if (UserDetails.indexIsValid(statusId)) {
                preparednessLevel = indexFromStatusCode(statusId)
                workStatus = computeWorkStatus(userDetails)
                // The values came from the server, so they are saved and dispatched without being
                // uploaded again.
                publishState(workStatus, preparednessLevel, null, false)
                return true
            }
        }

        return false
    }

    /**
     * Mutates the shared UserDetails missions in place. Listeners are notified only when the
     * derived status changes.
     */
    fun updateMissionStatus(missionId: Long, statusId: Int, reportToServer: Boolean = false) {
        val userDetails = ConfigurationStore.instance.userDetails
        userDetails.activeMissions.forEach { data ->
            if (data.incidentId == missionId) {
                data.userIncidentLastStatus = statusId
            }
        }

        val lastStatus = workStatus
        workStatus = computeWorkStatus(userDetails)
        if (workStatus != lastStatus) {
            publishState(workStatus, preparednessLevel, null, reportToServer)
        }
    }

    private fun statusFromCode(userStatus: Int): WorkStatus {
        return when (userStatus) {
            // Codes not listed here map to ROUTINE.
            110,
            111 -> WorkStatus.EN_ROUTE
            120,
            121,
            124,
            125,
            128,
            129 -> WorkStatus.ON_SCENE
            151 -> WorkStatus.PANIC
            else -> WorkStatus.ROUTINE
        }
    }

    // Maps a server availability id to its preparedness level.
    private fun indexFromStatusCode(availabilityId: Int): PreparednessLevel {
        // Unknown ids fall back to ONLINE; ids 1 to 3 are the inverse of toStatusId.
        return when (availabilityId) {
            1 -> PreparednessLevel.ONLINE
            2 -> PreparednessLevel.OFFLINE
            3 -> PreparednessLevel.STATIC
            else -> PreparednessLevel.ONLINE
        }
    }

    // Maps a preparedness level to its server availability id, -1 when unknown.
    private fun toStatusId(preparednessLevel: PreparednessLevel?): Int {
        // -1 is reachable only for null, and buildStatusPayload rejects it.
        return when (preparednessLevel) {
            PreparednessLevel.ONLINE -> 1
            PreparednessLevel.OFFLINE -> 2
            PreparednessLevel.STATIC -> 3
            else -> -1
        }
    }

    fun reportInBackground(preparednessLevel: PreparednessLevel?, explicitLocation: Location? = null) {
        preparednessLevel ?: return
        JobManager.submit {
            uploadState(preparednessLevel, explicitLocation)
        }
    }

    private fun publishState(
        workStatus: WorkStatus, preparednessLevel: PreparednessLevel,
        explicitLocation: Location?, andInformServer: Boolean
    ) {
        // Without a context nothing is saved, sent or dispatched.
        val context = contextInternal ?: return
        val isCommunicable = IncommunicadoManager.isIncommunicado(context)
        var informServer = andInformServer && isCommunicable
        // While not communicable, the level is forced to OFFLINE and the server is skipped, so
        // OFFLINE is what gets saved locally.
        val level = if (isCommunicable) preparednessLevel else PreparednessLevel.OFFLINE

        // This is the only place lastWorkStatus is recorded, so PANIC never overwrites it.
        if (workStatus != WorkStatus.PANIC) {
            lastWorkStatus = workStatus
        }

        saveWorkStatus(context, workStatus.name)
        // When the server is informed, the saved level and user details are only updated later by
        // onApplyResult, after the response.
        if (informServer) {
            reportInBackground(level, explicitLocation)
        } else {
            PreferenceStore.putString(context, "SavedPreparednessLevel", level.name)
            val userDetails = ConfigurationStore.instance.userDetails
            userDetails.availabilityId = toStatusId(level)
            ConfigurationStore.instance.setUserDetails(context, userDetails, true)
        }

        // Listeners are notified on both paths, before any server answer arrives.
        registrar?.dispatchStateChanged("StateChangeEvent", this, workStatus, level)
    }

    private fun onApplyResult(retcode: ApiResponse, level: PreparednessLevel?) {
        level ?: return
        if (retcode.isSuccess()) {
            PreferenceStore.putString(contextInternal, "SavedPreparednessLevel", level.name)
            // currentWorkStatus reads the singleton, which is ROUTINE once stop() has cleared it.
            publishState(currentWorkStatus, level, null, false)
            registrar?.dispatchStateChanged("StateChangeEvent", this, currentWorkStatus, level)
        } else {
            try {
                // On failure, the last saved level is republished. It still predates this attempt
                // because the remote path never wrote it. Listeners get StateApplyFails with the
                // rejected level.
                val previousValue = PreferenceStore.getString(
                    contextInternal, "SavedPreparednessLevel",
                    PreparednessLevel.ONLINE.name
                )

                val previousLevel = PreparednessLevel.valueOf(previousValue)
                publishState(currentWorkStatus, previousLevel, null, false)
                registrar?.dispatchStateChanged("StateApplyFails", this, currentWorkStatus, level)
            } catch (_: Exception) {
            }
            // Runs even when the rollback above threw, so user details are refetched in every
            // failure case.
            refreshUserDetails()
        }
    }

    private val contextInternal: Context?
        get() = contextRef?.get()

    /**
     * Priority is PANIC, IN_ESCORT, EN_ROUTE, ON_SCENE, ROUTINE. For example, missions at 111 and
     * 120 give EN_ROUTE, and no escort with no active missions gives ROUTINE.
     */
    private fun computeWorkStatus(userDetails: UserDetails): WorkStatus {
        val tasks = collectStatuses(userDetails)
        reviewStatuses(tasks)

        WorkStatus.PANIC.let { // Highest priority-value status (most important).
            if (tasks.contains(it)) return it
        }

        WorkStatus.IN_ESCORT.let {
            if (tasks.contains(it)) return it
        }

        WorkStatus.EN_ROUTE.let {
            if (tasks.contains(it)) return it
        }

        WorkStatus.ON_SCENE.let {
            if (tasks.contains(it)) return it
        }

        WorkStatus.ROUTINE.let {
            if (tasks.contains(it)) return it
        }

        return WorkStatus.ROUTINE
    }

    private fun collectStatuses(userDetails: UserDetails): HashSet<WorkStatus> {
        val tasks = HashSet<WorkStatus>()
        // An active mission at 151 also yields PANIC through statusFromCode below, even without
        // the SOS flag.
        if (userDetails.isUserInSos()) {
            for (data in userDetails.activeMissions) {
                if (data.userIncidentLastStatus == 151) {
                    tasks.add(WorkStatus.PANIC)
                    break // Quit further iteration when first match found.
                }
            }
        }

        if (inEscort) {
            tasks.add(WorkStatus.IN_ESCORT)
        }

        // Only missions flagged as active in an incident contribute, and each adds one status via
        // statusFromCode.
        userDetails.activeMissions.asSequence()
            .filter { it.isActiveInIncidentStatus }
            .forEach { tasks.add(statusFromCode(it.userIncidentLastStatus)) }

        return tasks
    }

    private fun reviewStatuses(statusBuckets: HashSet<WorkStatus>) {
    }

    private fun restorePreviousStatus() {
        // A no-op unless currently in PANIC.
        if (workStatus == WorkStatus.PANIC) {
            updateWorkStatus(lastWorkStatus)
        }
    }

    private fun refreshUserDetails() {
        contextInternal?.let {
            if (IncommunicadoManager.isIncommunicado(it)) {
                // On success, state is re-derived from the fetched details; errors are ignored
                // without a retry.
                UserDetailsFetcher().setTransactionCallbacks(object : ResponseListener {
                    override fun onSuccess(retcode: ApiResponse) {
                        syncFromUserDetails()
                    }

                    override fun onSingleError(error: ApiResponse): Boolean {
                        return false
                    }

                    override fun onFinalError(error: ApiResponse) {
                    }
                }).deferredRefreshUserDetails(it)
            }
        }
    }

    private fun uploadState(preparednessLevel: PreparednessLevel, explicitLocation: Location?) {
        val payload = buildStatusPayload(preparednessLevel, ConfigurationStore.instance, explicitLocation)
        val aggregator = runCatching { UpsertAggregator.getOneHandle() }.getOrNull()
        val handle = aggregator?.addJson(payload)
            ?.addCallbacks(StateApplyCallback(this, preparednessLevel))

        // Falls back to a direct POST when there is no aggregator or the commit returns null. The
        // response goes to the same onApplyResult handler.
        if (handle == null || handle.commit("SystemState") == null) {
            onApplyResult(
                ApiClient().post(ServerUrlBuilder.upsertUserUrl(), payload.toString()),
                preparednessLevel
            )
        }
    }

    private fun buildStatusPayload(
        preparednessLevel: PreparednessLevel,
        config: ConfigurationStore, explicitLocation: Location?
    ): JSONObject {
        val userId = config.userId
        val statusId = toStatusId(preparednessLevel).toLong()
        if (statusId < 0) {
            throw RuntimeException("BAD INPUT")
        }

        val user = JsonBuilder(
            "UserId" to userId,
            "StatusId" to statusId
        )

        // Coordinates are sent only for a present, valid location; otherwise the keys are omitted.
        if (explicitLocation != null && isValid(explicitLocation)) {
            user.putAll(
                "LocationLongtitude" to explicitLocation.longitude,
                "LocationLatitude" to explicitLocation.latitude
            )
        }

        // For STATIC the result is {"UpdatePolicy":1,"User":{"UserId":..,"StatusId":3}}.
        return JsonBuilder("UpdatePolicy" to 1, "User" to user).json
    }

    /**
     * Success and final error both go to onApplyResult, which tells them apart by isSuccess().
     */
    private class StateApplyCallback(
        private val state: SystemState,
        private val level: PreparednessLevel
    ) : ResponseListener {
        override fun onSuccess(retcode: ApiResponse) {
            state.onApplyResult(retcode, level)
        }

        override fun onSingleError(error: ApiResponse): Boolean {
            return false
        }

        override fun onFinalError(error: ApiResponse) {
            state.onApplyResult(error, level)
        }
    }

    private inner class ConnectivityListener : NetworkConnectivityManager.NetworkListener {
        private var lastUpTime: Long = 0

        override fun networkDown() {
        }

        override fun networkUp() {
            if (TimeUtil.elapsedSecondsSince(lastUpTime) > 120L) {
                JobManager.submit {
                    refreshUserDetails()
                    lastUpTime = System.currentTimeMillis()
                }
            }
        }
    }

    companion object {
        private var instance: SystemState? = null

        /**
         * Clears the saved work status state.
         *
         * @param context the current context.
         */
        @JvmStatic
        fun clearSavedStatus(context: Context) {
            PreferenceStore.removeKey(context, "SAVED_WORK_STATUS")
        }

        /**
         * Returns the singleton instance, creating it if needed.
         *
         * @return the default instance of this singleton object.
         */
        @JvmStatic
        fun getOrCreateInstance(): SystemState {
            return instance ?: SystemState().also {
                instance = it
            }
        }

        /**
         * Stops this singleton, unregisters its network listener, clears the registered
         * system state callbacks as well as the saved states.
         *
         * @param context the current library context.
         * @return always null.
         */
        @Synchronized
        fun stop(context: Context): SystemState? {
            // Returns null whether or not an instance existed. Afterwards getOrCreateInstance
            // builds a fresh object that needs start() again.
            return instance?.let {
                NetworkConnectivityManager.getInstance(context)
                    .removeListener(it.networkListener)
                PreferenceStore.removeKey(context, "SavedPreparednessLevel")
                clearSavedStatus(context)
                it.getRegistrar()?.clear()
                it.registrar = null
                instance = null
                null
            }
        }

        /**
         * Returns the current work status value.
         *
         * @return the current work status value.
         */
        @JvmStatic
        @get:Synchronized
        val currentWorkStatus: WorkStatus
            get() = instance?.workStatus ?: WorkStatus.ROUTINE

        /**
         * Returns the current preparedness level value.
         *
         * @return the current preparedness level value.
         */
        @JvmStatic
        val currentPreparedness: PreparednessLevel
            get() = instance?.preparednessLevel ?: PreparednessLevel.OFFLINE

        /**
         * Updates the saved work status value.
         *
         * @param context the current context.
         * @param workStatusName the work status value.
         */
        @JvmStatic
        fun saveWorkStatus(context: Context, workStatusName: String) {
            PreferenceStore.putString(context, "SAVED_WORK_STATUS", workStatusName)
        }

        /**
         * Loads the saved work status value.
         *
         * @param context the current context.
         * @param defaultValue the default value to return if the saved value was missing.
         * @return the saved work status value.
         */
        @JvmStatic
        fun loadSavedWorkStatus(context: Context, defaultValue: String): String {
            return PreferenceStore.getString(context, "SAVED_WORK_STATUS", defaultValue)
        }
    }
}
