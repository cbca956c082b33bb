/*
 * Routes incoming push payloads to handlers chosen by their numeric tag. The handlers update
 * incident tracking, notifications, escort and SOS state and message acknowledgement, then forward
 * the payload to the shared "PushNotificationRegistrar" dispatcher. process is the main entry
 * point: each branch returns whether the push should be marked handled, and process marks the pid
 * done unless the tag is 120. activeIncidentIds is shared state. Tags 102–104 add the mission id
 * before the detail fetch, while tags 110 and 310, or the user missing from the incident, remove
 * it. A removal during the retried fetch makes that fetch yield null and fall back to a generic
 * notification.
 */
package com.calvelia.nfresponder.apis.model.pushnotifications

import android.content.Context
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.jsbridge.event_handlers.countdown_panic.CountDownPanicHandler
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.lifecycle.ShellService
import com.calvelia.nfresponder.apis.model.alert_model.AlertModel
import com.calvelia.nfresponder.apis.model.alert_model.AlertSoundType
import com.calvelia.nfresponder.apis.model.authentication.Authentication
import com.calvelia.nfresponder.apis.model.communication.CommunicationMonitor
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.UserDetails
import com.calvelia.nfresponder.apis.model.configuration.fetchers.UserDetailsFetcher
import com.calvelia.nfresponder.apis.model.mission.IncidentChangeRegistrar
import com.calvelia.nfresponder.apis.model.mission.IncidentStateActions
import com.calvelia.nfresponder.apis.model.mission.Query3CachedFetcher
import com.calvelia.nfresponder.apis.model.panic.EscortModel
import com.calvelia.nfresponder.apis.model.panic.PanicModel
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.MessageState
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.MessagesListMode
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.model.MessagesModel
import com.calvelia.nfresponder.apis.ui.notifications.NotificationTextFormatter
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import com.calvelia.nfresponder.apis.utils.controlflow.Retry
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.threading.JMCoroutines
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import app.concurrency.ManagedScope
import app.json2.JsonBuilder
import app.location3.LocationRequest2
import app.mission.MissionDetails
import app.net.ApiClient
import app.net.ServerUrlBuilder
import app.state.GlobalUserState
import util2.StringResolver
import zs.AppVersionInfo
import java.util.concurrent.ConcurrentSkipListSet
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PushNotificationAnalyser(context: Context) : KoinComponent {
    private val appContext = context.applicationContext
    /**
     * Looked up by name in a shared registry and cast, so the cast throws if the object registered
     * under that name is not a PushDispatcher.
     */
    private val pushRegistrar = CallbackRegistry.getInstance().getOrCreate("PushNotificationRegistrar", PushDispatcher::class.java) as PushDispatcher
    /**
     * A concurrent sorted set, so handlers running on different coroutines can add and remove ids
     * without extra locking; adding an id twice keeps a single entry.
     */
    private val activeIncidentIds = ConcurrentSkipListSet<Long>()
    private val notificationsWrapper: NotificationsWrapper by inject()
    private val incidentStore: GlobalUserState by inject()
    /**
     * Read from ConfigurationStore on first use and then cached for this instance's lifetime,
     * unlike the fresh apiConfigAccess.userId read in checkAndUpdateNotification.
     */
    private val userId by lazy { fetchUserId() }

    companion object {
        /**
         * Shared by every instance through the companion; handlers run network and fetch blocks
         * through its execute.
         */
        private val logger by lazy { createLogger() }

        private fun createLogger(): ManagedScope {
            return ManagedScope(ManagedScope.named("PNA"))
        }

        private fun fetchUserId(): Long {
            val config = ConfigurationStore.getInstance()
            return config.getUserId()
        }

        /**
         * True only for tag 110 whose misc attribute, looked up under the key for pushSupport,
         * equals "151". A missing attribute yields the default "---" and so false, and any
         * exception during the lookup also gives false. A tag 103 push returns false without any
         * lookup.
         */
        private fun isEscortIncident(pnData: PNData): Boolean {
            return if (pnData.tagNumber == 110) {
                try {
                    val attributeName = PushKeys.keys().keyFor(pnData.pushSupport)
                    val reminderType = pnData.getMiscAttribute(attributeName, "---")
                    reminderType == "151"
                } catch (e: Exception) {
                    false
                }
            } else {
                false
            }
        }
    }

    suspend fun process(pnData: IncidentPushData) {
        // Dispatch by push type code
        val tag = pnData.tagNumber
        // Each handler returns whether the push counts as handled, and unknown tags fall through
        // to true so they are still marked done.
        val shouldTrack = when (tag) {
            102 -> {
                onIncidentCreated(pnData)
            }
            103,
            104 -> {
                onIncidentUpdated(pnData)
            }
            110 -> {
                onIncidentEnded(pnData)
            }
            310 -> {
                onIncidentClosed(pnData)
            }
            160 -> {
                handleReminderWarning(pnData)
            }
            170 -> {
                handleReminderActivated(pnData)
            }
            700 -> {
                onRemoteControl(pnData)
            }
            120 -> {
                onMessagePush(pnData)
            }
            else -> true
        }

        // Tag 120 is excluded because onMessagePush records its own outcome by testId. Tags
        // 102–104 never reach markDone here either, since checkAndUpdateNotification returns false
        // on every path and marks the pid itself.
        if (shouldTrack && tag != 120) {
            HandledPidManager.instance.markDone(pnData.pid)
        }
    }

    /**
     * The alert sound is launched on JMCoroutines and not awaited, so the invitation is shown on
     * the calling thread while the sound starts.
     */
    fun processPtt(pnData: PNData2) {
        JMCoroutines.launch { AlertModel.instance.playAlert(AlertSoundType.NEW_MESSAGE) }
        notificationsWrapper.showPttInvitation(pnData)
    }

    /**
     * Acts only on tag 102. The popup is suppressed when a NO_NOTIFICATION rule is registered for
     * the mission id, and is otherwise posted to the main thread.
     */
    fun setAlertOnNewIncident(pnData: IncidentPushData) {
        val tag = pnData.tagNumber
        if (tag != 102) {
            return
        }
        val notifyRule = PushIncidentBehaviourRules.instance().hasRule(pnData.missionId, PushIncidentBehaviourRules.Rules.NO_NOTIFICATION)
        if (!notifyRule) {
            launchOnMain() { notificationsWrapper.showNewMission(pnData) }
        }
    }

    private suspend fun checkAndUpdateNotification(pnData: PNData): Boolean {
        val pushData = IncidentPushData(pnData)
        val apiConfigAccess = ConfigurationStore.getInstance()
        val incidentId = pushData.missionId
        // The lambda checks membership before fetching, so once onIncidentEnded or
        // onIncidentClosed removes the id it returns null without a network call. Otherwise it
        // forces a fresh load that bypasses the cache.
        val incidentData = Retry.withResult<MissionDetails?> {
            if (!activeIncidentIds.contains(incidentId)) {
                null
            } else {
                logger.execute {
                    Query3CachedFetcher.instance.fetchIncident(
                        incidentId, forceLoad = true
                    )
                }
            }
        }
        // Chooses the notification style from the raw tag: 102 maps to NEW, 103 to UPDATE, 104 to
        // UPDATE_LOCATION, and anything else to NONE.
        val updateType = when (pnData.tagNumber) {
            102 -> NotificationsWrapper.IncidentUpdateType.NEW
            103 -> NotificationsWrapper.IncidentUpdateType.UPDATE
            104 -> NotificationsWrapper.IncidentUpdateType.UPDATE_LOCATION
            else -> NotificationsWrapper.IncidentUpdateType.NONE
        }

        // The active-id check is repeated because the incident may have been closed while the
        // fetch ran. In every failing case the user sees a generic notification built from the
        // push alone, and the pid is marked failed instead of done.
        if (incidentData == null || !incidentData.isValid() || !activeIncidentIds.contains(incidentId)) {
            JobManager.runMain { showFallbackNotification(pushData, pnData, updateType) }
            HandledPidManager.instance.markFailed(pnData.pid)
            return false
        }

        // Looks the user up with the cached userId and, when found, feeds that user's status into
        // the global incident store.
        val missionUser = incidentData.findUser(userId)
        if (missionUser != null) {
            val status = missionUser.userStatus
            incidentStore.updateFromStatus(status, incidentId)
        }

        // If the current user is absent from the incident, the id stops being tracked, a
        // keep-alive is sent in the background, and any existing notification is cancelled.
        val profile = incidentData.findUser(apiConfigAccess.userId)
        if (profile == null) {
            activeIncidentIds.remove(incidentId)
            JMCoroutines.launch { CommunicationMonitor.sendKeepAlive(CommunicationMonitor.KeepAliveReason.WTF, "Dude, User not in incident") }
            notificationsWrapper.cancelMission(incidentId)
            return false
        }

        // A new incident that is already finished, or in which the user's status counts as
        // unavailable, clears its notification instead of announcing it.
        if (pushData.tagNumber == 102) {
            if (incidentData.isFinished() || incidentData.isUnavailableStatus(profile.userStatus)) {
                JobManager.runMain { removeNotification(incidentId) }
                return false
            }
        }

        if (profile.userStatus == 100) {
            IncidentStateActions.reportStateInBackground(appContext, pushData.missionId, 101)
        }

        // Works on a copy of pushData so the fields enriched from server details do not alter the
        // payload built from pnData.
        val updatedData = IncidentPushData(pushData)
        val title = buildNotificationText(pnData, incidentData)
        updatedData.description = title
        updatedData.lastEventComment = incidentData.lastComment ?: ""
        updatedData.missionTitle = incidentData.incidentKindName
        // For a destination change the built update text is preferred as the location. For
        // example, a 103 push with DESTINATION_CHANGED and a null formatter result falls back to
        // locationDisplayName, then to "".
        val location = if (pnData.updateType == PNData.UpdateType.DESTINATION_CHANGED) {
            title ?: incidentData.locationDisplayName ?: ""
        } else {
            incidentData.locationDisplayName ?: ""
        }
        updatedData.locationDisplayedName = location
        updatedData.setPriority(incidentData.priorityLevel.toString())

        if (!PushIncidentBehaviourRules.instance().hasRule(incidentId, PushIncidentBehaviourRules.Rules.NO_NOTIFICATION)) {
            JobManager.runMain { showIncidentNotification(updatedData, updateType, pnData) }
        }

        // Marks the pid done before dispatching, and still returns false, so process does not mark
        // it a second time.
        HandledPidManager.instance.markDone(updatedData.pid)
        pushRegistrar.dispatch(appContext, updatedData)
        return false
    }

    private fun removeNotification(incidentId: Long) {
        notificationsWrapper.cancelMission(incidentId)
    }

    private fun showIncidentNotification(
        pnData: IncidentPushData,
        type: NotificationsWrapper.IncidentUpdateType,
        originalData: PNData
    ) {
        notificationsWrapper.showMissionUpdate(pnData, type, originalData.notificationText)
    }

    /**
     * Writes the generic text into the description of the passed payload, mutating it before
     * display.
     */
    private fun showFallbackNotification(
        pnData: IncidentPushData,
        originalData: PNData,
        type: NotificationsWrapper.IncidentUpdateType
    ) {
        val title = buildNotificationText(originalData)
        pnData.description = title
        notificationsWrapper.showMissionUpdate(pnData, type, originalData.notificationText)
    }

    /**
     * Posts the raw push message to the internal log endpoint as an "Echo" entry with a fixed
     * ErrorLevel of 2. The entry carries app version and device descriptions, and the #org
     * placeholders in the path are passed to ServerUrlBuilder.
     */
    private fun insertInternalLog(pnData: PNData) {
        val client = ApiClient()
        val errorLevel = 2
        val builder = ServerUrlBuilder()
        val logingPath = builder.buildApiPath("Logs/InsertInternalLog/json/#org/#org").toString()
        val params = arrayOf<Pair<String, Any>>(
            "Message" to pnData.rawData.message,
            "MessageType" to "Echo",
            "AppVersion" to AppVersionInfo.describe(", "),
            "Platform" to AppVersionInfo.describeDevice("/"),
            "ErrorLevel" to errorLevel
        )

        val logingBody = JsonBuilder(*params).toString()
        val response = client.post(logingPath, logingBody)
        if (!response.isSuccessful()) {
            response.toString()
        }
    }

    /**
     * Every activate type other than SLA_OVER, including unrecognised ones, acknowledges the
     * escort timeout. The function always reports the push as handled.
     */
    private fun handleReminderActivated(pnData: PNData): Boolean {
        when (pnData.reminderActivateType) {
            PNData.ReminderActivateType.ESCORT_OVER -> {
                EscortModel.getOrCreate(appContext).acknowledgeTimeout(appContext)
            }
            PNData.ReminderActivateType.SLA_OVER -> {
                CountDownPanicHandler.onTimeVoidPush(appContext, pnData.missionId)
            }
            else -> {
                EscortModel.getOrCreate(appContext).acknowledgeTimeout(appContext)
            }
        }
        return true
    }

    /**
     * The ESCORT_OVER and SLA_OVER branches both dispatch the payload onward. The SLA branch also
     * raises the first countdown warning with a banner and sound. Any other type only dismisses
     * the escort warning and is not dispatched.
     */
    private fun handleReminderWarning(pnData: PNData): Boolean {
        when (pnData.reminderActivateType) {
            PNData.ReminderActivateType.ESCORT_OVER -> {
                EscortModel.getOrCreate(appContext).dismissWarning(appContext)
                pushRegistrar.dispatch(appContext, pnData)
            }
            PNData.ReminderActivateType.SLA_OVER -> {
                CountDownPanicHandler.onWarningTime(appContext, CountDownPanicHandler.WarningState.FIRST_WARNING, pnData.missionId)
                playNewMessageAlert()
                pushRegistrar.dispatch(appContext, pnData)
            }
            else -> {
                EscortModel.getOrCreate(appContext).dismissWarning(appContext)
            }
        }
        return true
    }

    /**
     * The message notification is shown before the acknowledgement is attempted. Any exception
     * from prepending or acknowledging leaves success false, so the testId is marked failed. The
     * false return, together with the tag-120 exclusion in process, leaves pid marking to the
     * testId calls.
     */
    private suspend fun onMessagePush(pnData: IncidentPushData): Boolean {
        notificationsWrapper.showNewMessage(pnData)
        val messagesModel = MessagesModel()
        val testId = pnData.testId
        logger.execute {
            var success = false
            try {
                val message = MessagesModel.prependMessage(appContext, MessagesListMode.INBOX, testId)
                val response = messagesModel.acknowledgeMessage(appContext, message, MessageState.MESSAGE_RECEIVED, null)
                success = response.isSuccessful()
            } catch (e: Exception) {
                // no-op
            }
            if (success) {
                HandledPidManager.instance.markTestDone(pnData.testId)
            } else {
                HandledPidManager.instance.markTestFailed(pnData.testId)
            }
            success
        }
        pushRegistrar.dispatch(appContext, pnData)
        return false
    }

    /**
     * Removes the id from tracking first, so a checkAndUpdateNotification fetch still in flight
     * for this incident ends in the fallback path.
     */
    private fun onIncidentEnded(pnData: PNData): Boolean {
        activeIncidentIds.remove(pnData.missionId)
        IncidentChangeRegistrar.dispatch(IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CLOSE, pnData.missionId, 250)

        // Escort incidents close the SOS: the panic model is required to exist (the !! throws
        // otherwise), the SOS is cancelled and user details are refreshed later. Other incidents
        // get a closed-mission notification.
        if (isEscortIncident(pnData)) {
            notificationsWrapper.showClosedSos(pnData)
            val panic = PanicModel.getOrCreate(appContext)!!
            panic.cancelSos()
            UserDetailsFetcher().deferredRefreshUserDetails(appContext)
        } else {
            notificationsWrapper.showClosedMission(pnData)
        }

        incidentStore.removeIncident(pnData.missionId)
        pushRegistrar.dispatch(appContext, pnData)
        return true
    }

    /**
     * Unlike onIncidentEnded, this cancels the mission notification instead of showing a closed
     * one, and it does not touch the global incident store.
     */
    private fun onIncidentClosed(pnData: PNData): Boolean {
        activeIncidentIds.remove(pnData.missionId)
        IncidentChangeRegistrar.dispatch(IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CLOSE, pnData.missionId, 101)
        notificationsWrapper.cancelMission(pnData.missionId)
        pushRegistrar.dispatch(appContext, pnData)
        return true
    }

    /**
     * The id must be added before the check, because the fetch inside returns null for ids not in
     * activeIncidentIds.
     */
    private suspend fun onIncidentCreated(pnData: PNData): Boolean {
        activeIncidentIds.add(pnData.missionId)
        return checkAndUpdateNotification(pnData)
    }

    private suspend fun onIncidentUpdated(pnData: PNData): Boolean {
        IncidentChangeRegistrar.dispatch(IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CHANGE, pnData.missionId, 103)
        activeIncidentIds.add(pnData.missionId)
        return checkAndUpdateNotification(pnData)
    }

    /**
     * incidentDetails is used only by the 103/104 formatter. The fallback path passes null, so the
     * formatter then has only the push data.
     */
    private fun buildNotificationText(pnData: PNData, incidentDetails: MissionDetails? = null): String? {
        return when (pnData.tagNumber) {
            102 -> {
                StringResolver.getString(appContext, R.string.newIncidentPopupTitle)
            }
            103,
            104 -> {
                NotificationTextFormatter(appContext).buildUpdateText(pnData, incidentDetails)
            }
            else -> {
                StringResolver.getString(appContext, R.string.incidentUpdated)
            }
        }
    }

    /**
     * Rebuilds the user's active missions from a copy. Tag 102 appends the mission with status
     * 101, tag 170 appends it with 151, and tag 110 filters out every entry with that incident id.
     * For example, with missions [5, 9], a 110 push for 9 leaves [5]. The result is written back
     * through setUserDetails with its final flag set to true.
     */
    fun updateActiveMissions(pnData: PNData) {
        val configAccess = ConfigurationStore.getInstance()
        val userDetails = configAccess.userDetails

        val updatedMissions = when (pnData.tagNumber) {
            102 -> {
                userDetails.activeMissions.toList() + UserDetails.MissionData().fromIncidentDetails(pnData.missionId, 101)
            }
            110 -> {
                userDetails.activeMissions.toList().filter { it.incidentId != pnData.missionId }
            }
            170 -> {
                userDetails.activeMissions.toList() + UserDetails.MissionData().fromIncidentDetails(pnData.missionId, 151)
            }
            else -> userDetails.activeMissions.toList()
        }

        userDetails.activeMissions = updatedMissions.toTypedArray()

        // Ending an escort incident also clears the global in-SOS flag.
        if (isEscortIncident(pnData)) {
            PanicModel.setInSos(false)
        }

        ConfigurationStore.getInstance().setUserDetails(appContext, userDetails, true)
    }

    /**
     * Despite its name, this also shows the SLA-over warning banner before playing the new-message
     * sound.
     */
    private fun playNewMessageAlert() {
        notificationsWrapper.showSlaOverWarning()
        AlertModel.instance.playAlert(AlertSoundType.NEW_MESSAGE)
    }

    /**
     * Runs one action per remote action type, then always dispatches the payload onward and
     * reports it handled, even for unrecognised types.
     */
    private suspend fun onRemoteControl(pnData: PNData): Boolean {
        when (pnData.getActionType()) {
            PNData.RemoteActionType.GPS -> {
                val location = LocationRequest2.create(appContext)
                location.setSendMinorChanges(true)
                    .setAllowRetrospective(true)
                    .fetchLocation()
            }
            PNData.RemoteActionType.SYNC -> {
                ShellService.startService(appContext, ShellService.refreshConfigAction)
            }
            PNData.RemoteActionType.DISABLE -> {
                val auth = Authentication(appContext)
                // The logout only happens when more than 60 seconds have passed since the last
                // login, so a disable push arriving just after login is ignored.
                val logoutThreshold: Long = 60
                if (auth.secSinceLastLogin() > logoutThreshold) {
                    val shell = LifeCycleShell.getShell()
                    shell.logout(appContext, true, "Kick away push")
                }
            }
            PNData.RemoteActionType.WAKE_UP_CALL -> {
                val json = pnData.wakeUpCall
                // The purpose is parsed from the wake-up JSON. The warning and SOS tags both
                // trigger the countdown's time-void run, "PingLocation" reports the location, and
                // any other purpose does nothing.
                val purpose = MessagePayload2().parseJson(json).purpose
                when (purpose) {
                    CountDownPanicHandler.warningTag -> {
                        CountDownPanicHandler.instance.runOnTimeVoid(appContext)
                    }
                    CountDownPanicHandler.sosTag -> {
                        CountDownPanicHandler.instance.runOnTimeVoid(appContext)
                    }
                    "PingLocation" -> {
                        LocationRequest2.reportLocation(appContext, true)
                    }
                }
            }
            PNData.RemoteActionType.KEEP_ALIVE -> {
                // The keep-alive and the echo log both run inside logger.execute rather than
                // directly on the calling coroutine.
                logger.execute {
                    CommunicationMonitor.sendKeepAlive(CommunicationMonitor.KeepAliveReason.ECHO)
                }
            }
            PNData.RemoteActionType.ECHO -> {
                logger.execute {
                    insertInternalLog(pnData)
                }
            }
            else -> {
            }
        }
        pushRegistrar.dispatch(appContext, pnData)
        return true
    }
}
