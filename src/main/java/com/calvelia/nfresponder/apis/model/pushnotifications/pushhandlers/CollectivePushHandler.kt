/*
 * Turns a collective message push into a forwarded callback and a visible alert. handle passes on
 * only collective payloads, which are forwarded to the registrar right away; then, inside
 * launchOnMain, the incident-closed sound plays and a notification is shown.
 */
package com.calvelia.nfresponder.apis.model.pushnotifications.pushhandlers

import android.content.Context
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.alert_model.AlertModel
import com.calvelia.nfresponder.apis.model.alert_model.AlertSoundType
import com.calvelia.nfresponder.apis.model.pushnotifications.GenericPushPayload
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import util2.resolveString

/**
 * Handles collective message pushes by posting an informative notification.
 */
class CollectivePushHandler(context: Context): PushHandler(context), KoinComponent {

    private val notificationsWrapper: NotificationsWrapper by inject()

    private fun postInformativeNotification(c: GenericPushPayload.CollectiveMessagePayload) {
        // The registrar is called directly, not inside the launched block, so it runs on the
        // caller's thread.
        notifyRegistrar(c)

        launchOnMain {
            AlertModel.instance.playAlert(AlertSoundType.INCIDENT_CLOSED)

            // A missing subject or body falls back to the asset-in-incident string resources, and
            // the same resource id is passed as the channel.
            notificationsWrapper.showLegacyNotification(
                subject = c.subjectMsg
                    ?: resolveString(context, R.string.assetInIncident),
                body = c.body
                    ?: resolveString(context, R.string.assetInIncidentContent),
                channel = R.string.assetInIncident)
        }
    }

    override fun handle(data: GenericPushPayload) {
        if (data is GenericPushPayload.CollectiveMessagePayload) {
            postInformativeNotification(data)
        }

    }
}
