/*
 * Acts on a notification action carried in the sequence extras. It resolves an action type from
 * the bundle, except that an active SOS replaces it with opening the SOS screen, and then performs
 * that action. The actions start a screen, report an incident state in the background and clear
 * that mission's notification and alert sound, or report a cancellation. Any exception is rethrown
 * as a retriable sequence fault.
 */
package com.calvelia.nfresponder.apis.lifecycle.sequences

import android.content.Context
import android.content.Intent
import com.calvelia.nfresponder.apis.model.alert_model.AlertModel
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.mission.IncidentStateActions
import com.calvelia.nfresponder.apis.model.panic.PanicModel
import com.calvelia.nfresponder.apis.model.pushnotifications.PNData
import com.calvelia.nfresponder.apis.ui.notifications.NotificationIntentFactory
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import com.calvelia.nfresponder.apis.ui.screens.IntentHelper
import com.calvelia.nfresponder.apis.ui.screens.navigators.ScreenNames
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class NotificationSequence(
    context: Context,
    type: SequenceType,
) : Sequence(
    context,
    type
), KoinComponent {

    /**
     * Injected lazily through Koin, so it is resolved on first use inside executeInternal.
     */
    private val notificationsWrapper: NotificationsWrapper by inject()

    override suspend fun executeInternal() {
        val factory = NotificationIntentFactory(context)
        // Without extras there is nothing to decode, so the sequence returns without acting.
        val bundle = extras ?: return

        val panicModel = PanicModel.current
        // While SOS is active, every incoming action is replaced by opening the SOS screen; a null
        // current panic model counts as not being in SOS.
        val type = if ((panicModel?.isInSos()) == true) {
            NotificationIntentFactory.Type.OPEN_SOS_ACTIVITY
        } else {
            factory.getActionType(bundle)
        }
        when (type) {
            NotificationIntentFactory.Type.OPEN_PTT_FOR_INCIDENT -> {
                // When the permission profile refuses PTT, the action is dropped with no further
                // step.
                if (PermissionProfileResolver().isAllowedToUsePtt()) {
                    val intent = IntentHelper.createScreenIntent(
                            context,
                            ScreenNames.PTT,
                            0,
                            factory.getFromNotification(bundle),
                            factory.getFragmentParams(bundle)
                    ).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    // NEW_TASK is needed to start an activity from a non-activity context, and
                    // SINGLE_TOP reuses the PTT screen when it is already on top.
                    context.startActivity(intent)
                }
            }
            NotificationIntentFactory.Type.EN_ROUTE -> {
                // The three response branches share one pattern: report a fixed status id for the
                // mission, then remove its notification and stop the alert sound.
                IncidentStateActions.reportStateInBackground(
                        context = context,
                        incidentId = factory.getMissionId(bundle),
                        incidentStatusId = 110
                )
                notificationsWrapper.cancelMission(factory.getMissionId(bundle))
                AlertModel.instance.silenceAndClear()
            }
            NotificationIntentFactory.Type.ACCEPT -> {
                IncidentStateActions.reportStateInBackground(
                        context = context,
                        incidentId = factory.getMissionId(bundle),
                        incidentStatusId = 115
                )
                // Only this mission's notification is cancelled, but silenceAndClear clears the
                // alert for every tracked incident.
                notificationsWrapper.cancelMission(factory.getMissionId(bundle))
                AlertModel.instance.silenceAndClear()
            }
            NotificationIntentFactory.Type.REJECT -> {
                IncidentStateActions.reportStateInBackground(
                        context = context,
                        incidentId = factory.getMissionId(bundle),
                        incidentStatusId = 20
                )
                notificationsWrapper.cancelMission(factory.getMissionId(bundle))
                AlertModel.instance.silenceAndClear()
            }
            NotificationIntentFactory.Type.CLOSED_MISSION -> {
                // May be null; the reason then defaults to INCIDENT_CLOSED, and a null reason from
                // present data falls back to NONE.
                val pnData = NotificationIntentFactory.getPnData(bundle)

                IncidentStateActions.reportCancellation(
                        context,
                        factory.getMissionId(bundle),
                        (if (pnData != null) pnData.getIncidentCancellationReason() else PNData.IncidentCancellationReason.INCIDENT_CLOSED)
                                ?: PNData.IncidentCancellationReason.NONE
                )

                // The responder screen opens only when the bundle asks for it and push data is
                // present, because the screen takes its org, mission and user ids from that data.
                if (factory.shouldLaunchMission(bundle) && pnData != null) {
                    IntentHelper.startResponderScreen(
                            context = context,
                            orgId = pnData.orgId,
                            missionId = pnData.missionId,
                            userId = pnData.userId,
                            fromNotification = factory.getFromNotification(bundle)
                    )
                }
            }
            NotificationIntentFactory.Type.CLICK_CLOSED_SOS -> {
                val pnData = NotificationIntentFactory.getPnData(bundle)
                if (factory.shouldLaunchMission(bundle) && pnData != null) {
                    val intent =
                            IntentHelper.createMainNewTaskIntent(context).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
                // The SOS notification is cancelled whether or not the main screen was launched.
                notificationsWrapper.cancelSos()
            }
            NotificationIntentFactory.Type.REOPEN_CLOSED_SOS -> {
                // Unlike CLICK_CLOSED_SOS, this branch launches without checking
                // shouldLaunchMission or push data.
                val intent =
                        IntentHelper.createPanicMainIntent(context, false).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                notificationsWrapper.cancelSos()
            }
            NotificationIntentFactory.Type.OPEN_SOS_ACTIVITY -> {
                val intent = IntentHelper.createPanicTopIntent(context)
                // The intent is used exactly as createPanicTopIntent builds it, with no flags
                // added here.
                context.startActivity(intent)
            }
            else -> Unit
        }
    }

    override fun handleException(exception: Exception) {
        // Overrides the base handling so that every failure becomes a SequenceFaultException
        // marked RETRIABLE, with the exception's text in its message.
        throw Sequence.SequenceFaultException("Sequence falls on $exception", Sequence.FaultPrognosis.RETRIABLE)
    }
}
