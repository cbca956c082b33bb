/*
 * Turns incoming push data into AlertDialogs on the given activity, tracking at most one dialog
 * per id so a newer push or an incident change can close the older popup. onPushData first closes
 * whatever is tracked under the push's missionId, wraps plain PNData into IncidentPushData and
 * dispatches by tagNumber; onPushContent dispatches generic payloads by subtype. Each tracked
 * dialog is recorded in OpenDialoguesManager after show(), and its dismiss, cancel and button
 * listeners remove it again. Show buttons navigate through callbacks set by withNavigators, and
 * registerIncidentListener must be paired with unregisterIncidentListener.
 */
package com.calvelia.nfresponder.apis.ui.notifications

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.text.Html
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import util.ifNullOrEmpty
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.mission.IncidentChangeRegistrar
import com.calvelia.nfresponder.apis.model.mission.IncidentStateActions
import com.calvelia.nfresponder.apis.model.pushnotifications.GenericPushPayload
import com.calvelia.nfresponder.apis.model.pushnotifications.IncidentPushData
import com.calvelia.nfresponder.apis.model.pushnotifications.PNData
import com.calvelia.nfresponder.apis.model.pushnotifications.PushIncidentBehaviourRules
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.utils.connectivity.NetworkConnectivityManager
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import util2.StringResolver
import androidx.core.text.HtmlCompat
/**
 * Displays in-app dialog popups for incoming push notifications and keeps track
 * of the dialogues that are open for each incident.
 */
class PushPopupManager(private val activity: AppCompatActivity) : KoinComponent {

    /**
     * Action to request when the push arrives in case the user presses the show button.
     */
    fun interface PushActionCallback {
        /**
         * Receives the push that produced the popup, so the receiver can open the matching
         * incident or message.
         */
        fun onPushData(pnData: PNData)
    }

    /**
     * Null until withNavigators is called; every use is a safe call, so before that the show
     * buttons skip navigation.
     */
    private var missionNavigator: PushActionCallback? = null
    private var messageNavigator: PushActionCallback? = null
    /**
     * Shared by every show method and listener below; it is the only place that knows which dialog
     * belongs to which id.
     */
    private val openDialogues = OpenDialoguesManager()
    private val incidentChangeListener = IncidentChangeListener()
    /**
     * Resolved lazily through Koin on first access, so a missing binding only fails when a dialog
     * first needs the wrapper.
     */
    private val notificationsWrapper by inject<NotificationsWrapper>()

    /**
     * Displays a customized message when the mission is cancelled, sent by means of an incident close push.
     * If the cancellation reason is missing or not handled, no alert is shown.
     */
    private fun showCancelledIncidentDialog(pushData: IncidentPushData) {
        // The same missionId keys the tracked dialog, the cancel listener and the dismiss cleanup,
        // so all three act on one entry.
        val missionId = pushData.missionId
        val options = pushData.getIncidentCancellationReason()
        val messageText =
            when (options) {
                PNData.IncidentCancellationReason.ABORTED_FROM_INCIDENT -> {
                    StringResolver.resolve(
                        activity,
                        R.string.abortedFromIncidentForMissionX,
                        missionId
                    )
                }

                PNData.IncidentCancellationReason.INCIDENT_CLOSED -> {
                    StringResolver.resolve(
                        activity,
                        R.string.incidentXClosed,
                        missionId
                    )
                }

                else -> {
                    // Non-local return from the whole method: any reason other than the two
                    // handled ones, including null, shows nothing and tracks nothing.
                    return
                }
            }
        // The result of the Applanga call is used as the AlertDialog.Builder, so the dismiss
        // listener and show() chain onto it. With setCancelable(false) the back key cannot cancel
        // it, so it normally closes through the OK button, which reports the cancellation.
        activity.let { act ->
            val dialogBuilder =
                com.applanga.android.Applanga.setPositiveButton(
                    AlertDialog.Builder(act)
                        .setMessage(messageText)
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setOnCancelListener(DialogCancelListener(missionId)),
                    android.R.string.ok,
                    IncidentCancelListener(pushData.missionId, pushData.getIncidentCancellationReason())
                )
                    .setOnDismissListener { dismissed ->
                        openDialogues.removeIfCurrent(missionId, dismissed)
                    }
            val dialogue = dialogBuilder.show()
            // Recorded only after show(), because pruning drops entries whose dialog is not
            // showing.
            openDialogues.setDialog(missionId, dialogue)
        }
    }

    /**
     * Shows a status update popup, with a summary string as title and the details as message.
     * If the responder screen is not visible, a show button lets the user open the incident.
     * Updates that need no popup are shown as a toast instead.
     * @param pushData The push data containing relevant info about the update.
     */
    private fun showStatusDialog(pushData: IncidentPushData) {
        // SLA pushes carry their own id: slaIncidentId 42 keys the dialog and notification under
        // 42, while -1 falls back to missionId.
        val missionId = if (pushData.slaIncidentId == -1L) pushData.missionId else pushData.slaIncidentId
        val helper = NotificationTextFormatter(activity)
        val body = helper.buildMessageText(pushData)
        var title: CharSequence = body
        // Only tags 103, 104 and 160 have a detail line; any other tag leaves it empty, so the
        // toast ends in a bare newline.
        val detail =
            when (pushData.tagNumber) {
                103 -> {
                    // Falls back to the formatter's update text when the description is null or
                    // empty.
                    pushData.description.ifNullOrEmpty(helper.buildUpdateText(pushData))
                }

                104 -> {
                    pushData.locationDisplayedName
                }

                160 -> {
                    StringResolver.resolve(activity, R.string.slaOverWarningText)
                }

                else -> ""
            }
        // Checked after the texts are built, because the toast shown instead still needs both body
        // and detail.
        if (!shouldShowPopup(pushData)) {
            // no popup needed, the text is still shown as a toast
            Toast.makeText(
                activity,
                "$body\n$detail",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val currentFragment =
            activity.supportFragmentManager.findFragmentByTag("RESPONDER")
        // When the responder screen is already visible, the show button is left out and the popup
        // has only the close button.
        val alreadyShowing = currentFragment?.isVisible == true
        if (pushData.tagNumber == 160) {
            val colored = "#C70039"
            // Only tag 160 gets a styled title; the body is inserted into the HTML unescaped, and
            // the flags value 0 selects legacy mode.
            title = HtmlCompat.fromHtml("<font color='$colored'><b><i>$body</i></b></font>", 0)
        }
        val dialogBuilder =
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(detail)
                .setOnCancelListener(DialogCancelListener(missionId))
                .setNegativeButton(StringResolver.resolve(activity, R.string.close)) { dialogue, _ ->
                    notificationsForIncident(missionId)
                    // Dismisses and then drops the tracking entry; the dismiss listener below also
                    // fires, and its identity check makes the double removal harmless.
                    openDialogues.removeDialogue(dialogue, missionId)
                }.setOnDismissListener { dismissed ->
                    openDialogues.removeIfCurrent(missionId, dismissed)
                }
        if (!alreadyShowing) {
            dialogBuilder.setPositiveButton(StringResolver.resolve(activity, R.string.show)) { _, _ ->
                NetworkConnectivityManager.getInstance(activity).run {
                    // Without a network the incident is not opened: a separate untracked warning
                    // dialog is shown and the notification stays.
                    if (!hasAvailableNetwork()) {
                        AlertDialog.Builder(activity)
                            .setTitle(StringResolver.resolve(activity, R.string.warning))
                            .setMessage(StringResolver.resolve(activity, R.string.showIncidentNoConnectivity))
                            .setNegativeButton(StringResolver.resolve(activity, R.string.close)) { _, _ ->
                            }
                            .create().show()
                    } else {
                        notificationsForIncident(missionId)
                        // the fragment on top of the back stack may handle the push itself
                        val customArgsFragment =
                            activity.supportFragmentManager.run {
                                // With an empty back stack there is no top fragment to ask, so the
                                // push goes straight to the mission navigator.
                                if (this.backStackEntryCount == 0) {
                                    null
                                } else {
                                    // Back-stack entry names are used as fragment tags here; a top
                                    // fragment that is not a CustomArgsFragment yields null.
                                    this.findFragmentByTag(
                                        this.getBackStackEntryAt(this.backStackEntryCount - 1).name
                                    ) as? CustomArgsFragment
                                }
                            }
                        customArgsFragment?.run {
                            // willReceiveEvent returning true means that fragment consumes the
                            // push, so the navigator is skipped to avoid opening the incident
                            // twice.
                            if (!willReceiveEvent(
                                    eventKind = CustomArgsFragment.EventKinds.PUSH,
                                    extraData = pushData
                                )
                            ) {
                                // The elvis below only fires when there is no CustomArgsFragment,
                                // because run over an if without else yields Unit, which is
                                // non-null.
                                missionNavigator?.onPushData(pushData)
                            }
                        } ?: missionNavigator?.onPushData(pushData)
                    }
                }
            }
        }

        // Registering replaces any dialog tracked under the same id; the earlier one is dismissed
        // if still showing.
        val dialog = dialogBuilder.show()
        openDialogues.setDialog(
            id = missionId,
            dialogue = dialog
        )
    }

    private fun showNewMessageDialog(pushData: IncidentPushData) {
        // Not recorded in openDialogues, so onPushData's cancelById and incident changes never
        // close this popup; it only closes through its buttons.
        AlertDialog.Builder(activity)
            .setMessage(StringResolver.resolve(activity, R.string.newMessageArrived))
            .setPositiveButton(StringResolver.resolve(activity, R.string.show)) { dialog, _ ->
                dialog.dismiss()
                messageNavigator?.onPushData(pushData)
            }.setNegativeButton(StringResolver.resolve(activity, R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }.show()
    }

    /**
     * Shows a popup announcing a new incident, with its title and location.
     * @param pushData The push data of the new incident
     */
    private fun showNewIncidentDialog(pushData: IncidentPushData) {
        val title = StringResolver.resolve(activity, R.string.newIncidentPopupTitle)
        // Mission title and location are inserted into HTML unescaped, so markup inside them is
        // rendered.
        val body =
            "<b>${pushData.missionTitle}</b><br/><i>${pushData.locationDisplayedName}</i>"

        // The close button has an empty handler; AlertDialog still dismisses on click, and the
        // dismiss listener clears the entry.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(Html.fromHtml(body))
            .setPositiveButton(StringResolver.resolve(activity, R.string.show)) { _, _ ->
                notificationsForIncident(pushData.missionId)
                missionNavigator?.onPushData(pushData)
            }
            .setNegativeButton(StringResolver.resolve(activity, R.string.close)) { _, _ ->
            }.setOnDismissListener { dismissed ->
                openDialogues.removeIfCurrent(pushData.missionId, dismissed)
            }.show()
        // Tracked under missionId, so a later push for the same mission replaces this popup via
        // onPushData's cancelById.
        openDialogues.setDialog(pushData.missionId, dialog)
    }

    private fun showDetailedDialog(pushData: GenericPushPayload.RemovedFromUnitPayload) {
        val helper = NotificationTextFormatter(activity)
        val messageBody = helper.buildRemovedFromUnitText(pushData)
        val dialog =
            AlertDialog.Builder(activity)
                .setMessage(messageBody.body)
                .setTitle(messageBody.title)
                .setPositiveButton(
                    StringResolver
                        .resolve(activity, android.R.string.ok)
                ) { dialog, _ ->
                    dialog.dismiss()
                }.setOnDismissListener {
                    // Runs however the dialog closes, passing dismiss = true to the wrapper.
                    notificationsWrapper.showSimpleNotification("", "", dismiss = true)
                }.show()
        // Every generic-payload dialog shares this one constant key, so a new removed, assigned or
        // collective popup dismisses whichever of them is still open.
        openDialogues.setDialog(72057594037927936L, dialog)
    }

    /**
     * Callers ignore the returned wrapper; only the cancelMission side effect for that id is used.
     */
    private fun notificationsForIncident(incidentId: Long): NotificationsWrapper {
        return notificationsWrapper
            .cancelMission(incidentId)
    }

    /**
     * Verifies if the incoming [PNData] object should show a popup notification,
     * based on the [PNData.tagNumber] and, for updates, on the update type.
     * @return `true` if the arriving data should show a popup, `false` otherwise.
     */
    private fun shouldShowPopup(pnData: PNData): Boolean {
        // null means the tag alone cannot decide and the update type must be consulted; only tag
        // 103 takes that path.
        var result =
            when (pnData.tagNumber) {
                103 -> null
                102 -> {
                    true
                }

                // Tag 104 is settled here as true, before resolveUpdateVisibility is reached.
                160,
                104,
                110,
                120,
                310,
                -> {
                    true
                }

                else -> {
                    false
                }
            }
        // A second null, from a tag outside the set in resolveUpdateVisibility, is treated as no
        // popup.
        if (result == null) {
            // decide by the update type
            result = resolveUpdateVisibility(pnData)
            if (result == null) {
                return false
            }
        }
        return result
    }

    private fun resolveUpdateVisibility(data: PNData): Boolean? {
        // A new set is built on each call; membership decides whether the update type matters at
        // all.
        if (data.tagNumber in setOf(
                103,
                104,
            )
        ) {
            // Exhaustive over UpdateType with no else, so adding a constant forces a decision here
            // at compile time. Only NONE suppresses the popup; e.g. PRIORITY on tag 103 gives
            // true.
            return when (data.updateType) {
                PNData.UpdateType.NONE -> false
                PNData.UpdateType.MISSION_KIND,
                PNData.UpdateType.PRIORITY,
                PNData.UpdateType.CALLER_DETAILS_CHANGED,
                PNData.UpdateType.DESTINATION_CHANGED,
                PNData.UpdateType.NEW_MESSAGE,
                PNData.UpdateType.LOCATION_UPDATE,
                PNData.UpdateType.SLA_ARRIVAL_TIME_CHANGED,
                PNData.UpdateType.OTHER,
                PNData.UpdateType.FORM_VALUES,
                PNData.UpdateType.DYNAMIC_REPORT,
                PNData.UpdateType.FLASH_UPDATE,
                PNData.UpdateType.FIRST_RESPONDER_ARRIVED,
                PNData.UpdateType.MANUAL_STATUS,
                -> true
            }
        }
        // null tells shouldShowPopup that this tag has no update-type rule.
        return null
    }

    /**
     * Gates tag 160: only ESCORT_OVER or SLA_OVER reminders reach showStatusDialog; any other
     * activate type is dropped silently.
     */
    private fun isReminderOver(pnData: PNData): Boolean =
        pnData.reminderActivateType == PNData.ReminderActivateType.ESCORT_OVER ||
                pnData.reminderActivateType == PNData.ReminderActivateType.SLA_OVER

    /**
     * Attaches the callbacks used to navigate from the popups
     * @param navigateToMissionRunnable The callback used to open the incident
     * @param navigateToMessageCallback The callback used to show a newly arrived message
     * @return this instance, for method chaining
     */
    fun withNavigators(
        navigateToMissionRunnable: PushActionCallback,
        navigateToMessageCallback: PushActionCallback,
    ): PushPopupManager {
        // Assignments replace earlier navigators; each dialog reads the field when its button is
        // clicked, not when it is built.
        this.missionNavigator = navigateToMissionRunnable
        this.messageNavigator = navigateToMessageCallback
        return this
    }

    fun registerIncidentListener() {
        // The listener is an inner class holding this manager and the activity, so it stays
        // reachable until unregisterIncidentListener runs.
        IncidentChangeRegistrar.register(incidentChangeListener)
    }

    fun onPushData(pnData: PNData) {
        val missionId = pnData.missionId
        // Any popup still tracked for this mission is closed first, even when the new tag ends up
        // showing nothing. The close is posted to the main thread, so it can run after the new
        // dialog's own setDialog posting.
        this@PushPopupManager.openDialogues.cancelById(missionId)
        // Wrapping gives every branch the same IncidentPushData view, whether or not the push
        // already arrived in that form.
        val casted =
            when (pnData) {
                is IncidentPushData -> pnData
                else -> IncidentPushData(pnData)
            }
        // Tags without a branch, including 310, show nothing here even though shouldShowPopup
        // would allow them.
        when (casted.tagNumber) {
            110 -> {
                showCancelledIncidentDialog(casted)
            }

            103 -> {
                showStatusDialog(casted)
            }

            104 -> {
                showStatusDialog(casted)
            }

            102 -> {
                // unless inhibited, must show up
                val inhibitor = PushIncidentBehaviourRules.instance()
                // A mission marked with NO_NOTIFICATION gets no new-incident popup; the earlier
                // cancelById has still run.
                if (!inhibitor.hasRule(missionId, PushIncidentBehaviourRules.Rules.NO_NOTIFICATION)) {
                    showNewIncidentDialog(casted)
                }
            }

            120 -> {
                showNewMessageDialog(casted)
            }

            160 -> {
                if (isReminderOver(casted)) {
                    showStatusDialog(casted)
                }
            }
        }
    }

    /**
     * Payload subtypes other than the three checked are ignored.
     */
    fun onPushContent(pushData: GenericPushPayload) {
        if (pushData is GenericPushPayload.RemovedFromUnitPayload) {
            showDetailedDialog(pushData)
        } else if (pushData is GenericPushPayload.AssignToUnitPayload) {
            showPlainTextDialog(pushData)
        } else if (pushData is GenericPushPayload.CollectiveMessagePayload) {
            showHtmlDialog(pushData)
        }
    }

    private fun showHtmlDialog(pushData: GenericPushPayload.CollectiveMessagePayload) {
        val helper = NotificationTextFormatter(activity)
        // The HTML body goes through Html.fromHtml, while the other generic dialogs show their
        // body as plain text.
        helper.buildAssetInIncidentText(pushData).let {
            val dialog = AlertDialog.Builder(activity)
                .setMessage(Html.fromHtml(it.body))
                .setTitle(it.title)
                .setPositiveButton(
                    StringResolver
                        .resolve(activity, android.R.string.ok)
                ) { dialog, _ ->
                    dialog.dismiss()
                }.show()
            // Unlike its siblings, this dialog has no dismiss listener; its entry leaves the map
            // only when pruned or replaced under the shared key.
            openDialogues.setDialog(72057594037927936L, dialog)
        }
    }

    private fun showPlainTextDialog(pushData: GenericPushPayload.AssignToUnitPayload) {
        val helper = NotificationTextFormatter(activity)
        val messageBody = helper.buildAssignedToUnitText(pushData)
        val dialog =
            AlertDialog.Builder(activity)
                .setMessage(messageBody.body)
                .setTitle(messageBody.title)
                .setPositiveButton(
                    StringResolver
                        .resolve(activity, android.R.string.ok)
                ) { dialog, _ ->
                    dialog.dismiss()
                }.setOnDismissListener {
                    notificationsWrapper.showSimpleNotification("", "", dismiss = true)
                }.show()
        openDialogues.setDialog(72057594037927936L, dialog)
    }

    fun unregisterIncidentListener() {
        IncidentChangeRegistrar.unregister(incidentChangeListener)
    }

    private class OpenDialoguesManager {
        /**
         * Values are WeakReferences, so tracking never keeps a dialog, and through it the
         * activity, reachable.
         */
        private val dialogues = ConcurrentHashMap<Long, WeakReference<Dialog>>()

        private fun pruneClosedDialogues() {
            // The filtered list is built first, so the map is not changed while its entries are
            // being read. An entry goes once its dialog is collected or no longer showing.
            val toRemove =
                dialogues.entries
                    .filter { entry ->
                        entry.value.get()?.isShowing != true
                    }.map { it.key }
            toRemove.forEach { missionId ->
                dialogues.remove(missionId)
            }
        }

        fun cancelById(id: Long) {
            // Runs on the main thread because Dialog.dismiss and isShowing belong to the UI
            // thread; callers may call from anywhere.
            launchOnMain {
                try {
                    // Removing before dismissing means the dismiss listener finds no matching
                    // entry and leaves the map alone.
                    val key = dialogues.remove(id)
                    key?.get()?.run {
                        if (isShowing) {
                            dismiss()
                        }
                    }
                    // Exceptions are swallowed so a failing dismiss on a dead window cannot crash
                    // the caller.
                    pruneClosedDialogues()
                } catch (_: Exception) {
                }
            }
        }

        /**
         * Runs directly from dismiss listeners, which are already on the main thread. Removes the
         * entry for this id only while it still tracks the given dialog.
         */
        fun removeIfCurrent(
            id: Long,
            dialogue: DialogInterface?,
        ) {
            val ref = dialogues[id]
            // Identity check: if dialog A for id 5 was replaced by B, A's late dismiss sees B in
            // the map and leaves it tracked.
            if (ref != null && ref.get() === dialogue) {
                // The two-argument remove only deletes while the id still maps to this exact
                // reference, guarding against a replacement between read and remove.
                dialogues.remove(id, ref)
            }
            pruneClosedDialogues()
        }

        fun removeDialogue(
            dialogInterface: DialogInterface?,
            incidentId: Long,
        ) {
            launchOnMain {
                // cancelById below posts again to the main thread, so the entry leaves the map one
                // posting after the dismiss.
                dialogInterface?.dismiss()
                cancelById(incidentId)
                pruneClosedDialogues()
            }
        }

        fun setDialog(
            id: Long,
            dialogue: Dialog,
        ) {
            // put returns the previous reference, which is dismissed if still showing, so one id
            // never has two tracked popups.
            launchOnMain {
                try {
                    dialogues.put(
                        id,
                        WeakReference(
                            dialogue,
                        ),
                    )?.get()?.run {
                        if (isShowing) {
                            dismiss()
                        }
                    }
                    // Pruning runs after the put; the new dialog survives it because callers
                    // register only after show().
                    pruneClosedDialogues()
                } catch (_: Exception) {
                }
            }
        }
    }

    private inner class IncidentCancelListener(
        private val incidentId: Long,
        private val reason: PNData.IncidentCancellationReason?,
    ) : DialogInterface.OnClickListener {
        override fun onClick(
            dialogue: DialogInterface,
            which: Int,
        ) {
            // Order is clear the notification, report the cancellation, then close and untrack the
            // dialog.
            notificationsForIncident(incidentId)
            IncidentStateActions.reportCancellation(
                activity,
                incidentId,
                reason ?: PNData.IncidentCancellationReason.NONE,
            )
            openDialogues.removeDialogue(dialogue, incidentId)
        }
    }

    private inner class IncidentChangeListener : IncidentChangeRegistrar.OnIncidentChangeListener {
        /**
         * Status ids whose change closes the incident's popups; the set membership test is all
         * that depends on them.
         */
        private val openStatuses =
            setOf(
                20,
                300,
                301,
            )

        override fun onIncidentChanged(
            eventType: IncidentChangeRegistrar.Event,
            incidentId: Long,
            statusId: Int,
        ) {
            // A native close always closes the popup; a native change only does so when the new
            // status is in openStatuses.
            if (eventType == IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CLOSE ||
                (eventType == IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CHANGE && statusId in openStatuses)
            ) {
                openDialogues.cancelById(incidentId)
            }
        }
    }

    /**
     * Runs when a cancelable dialog is closed with the back key or an outside touch, so that path
     * also untracks it.
     */
    private inner class DialogCancelListener(private val incidentId: Long) : DialogInterface.OnCancelListener {
        override fun onCancel(dialogue: DialogInterface) {
            openDialogues.removeDialogue(dialogue, incidentId)
        }
    }

    companion object
}
