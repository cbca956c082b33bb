package com.calvelia.nfresponder.apis.service.notification

import android.content.Context
import android.os.Bundle
import com.calvelia.nfresponder.apis.model.pushnotifications.IncidentPushData
import com.calvelia.nfresponder.apis.model.pushnotifications.PNData
import com.calvelia.nfresponder.apis.model.pushnotifications.PNData2
import com.calvelia.nfresponder.apis.model.pushnotifications.PushDispatcher2
import com.calvelia.nfresponder.apis.model.pushnotifications.PushKeys
import com.calvelia.nfresponder.apis.model.pushnotifications.PushNotificationAnalyser
import com.calvelia.nfresponder.apis.model.pushnotifications.PushNotificationParser
import com.calvelia.nfresponder.apis.model.pushnotifications.PushSupport

/**
 * Takes the bundle of a received push and hands it to the handler of its kind: bundle payloads
 * (unit, policy and collective messages) to PushDispatcher2, incident pushes (written by
 * PNData.toBundle) and push-to-talk invitations (PNData2.toBundle) to the PushNotificationAnalyser.
 */
class NotificationController {

    suspend fun execute(context: Context, bundle: Bundle) {
        val pushSupport = PushSupport.fromBundle(bundle)
        when {
            // Marker written by the parser for bundle payloads; unknown push types give null.
            bundle.getString("PayloadType") == "BUNDLE" -> {
                val payload = PushNotificationParser.fromBundle(bundle, pushSupport) ?: return
                PushDispatcher2.dispatch(context, payload)
            }

            // Only PNData bundles carry the tag number key.
            bundle.containsKey(PushKeys.KEY_TAG_NUMBER.keyFor(pushSupport)) -> {
                val pnData = IncidentPushData(PNData(pushSupport)).fromBundle(bundle)
                val analyser = analyser(context)
                analyser.updateActiveMissions(pnData)
                analyser.setAlertOnNewIncident(pnData)
                analyser.process(pnData)
            }

            else -> analyser(context).processPtt(PNData2(bundle, pushSupport))
        }
    }

    companion object {
        /**
         * One analyser for the process, so the incidents it tracks between pushes are kept.
         */
        @Volatile
        private var instance: PushNotificationAnalyser? = null

        private fun analyser(context: Context): PushNotificationAnalyser =
            instance ?: synchronized(this) {
                instance ?: PushNotificationAnalyser(context.applicationContext).also { instance = it }
            }
    }
}
