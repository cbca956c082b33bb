/*
 * Lists the notification operation kinds, each tied to the string resource used as its title.
 */
package com.calvelia.nfresponder.apis.features.notification.model

import androidx.annotation.Keep
import com.calvelia.nfresponder.apis.R

@Keep
enum class OperationId(val resId: Int) {
    /**
     * Area alert state changes reuse the update-incident title, so they show the same heading as
     * OPERATION_ID_NOTIFICATION_UPDATE_INCIDENT.
     */
    OPERATION_ID_NOTIFICATION_AREA_ALERT_STATE_CHANGED(R.string.notification_title_update_incident),
    OPERATION_ID_NOTIFICATION_NEW_INCIDENT(R.string.notification_title_new_incident),
    OPERATION_ID_NOTIFICATION_UPDATE_INCIDENT(R.string.notification_title_update_incident),
    OPERATION_ID_NOTIFICATION_UPDATE_ADDRESS_OF_INCIDENT(R.string.notification_title_update_incident_address),
    OPERATION_ID_NOTIFICATION_CLOSE_INCIDENT(R.string.notification_title_close_incident),
    OPERATION_ID_NOTIFICATION_NEW_MESSAGE(R.string.notification_title_new_message),
    OPERATION_ID_NOTIFICATION_PTT_INVITATION_MESSAGE(R.string.push_ptt_invitation_title),
    /**
     * Reminder and activation share one title resource, so their titles alone cannot tell them
     * apart.
     */
    OPERATION_ID_NOTIFICATION_ESCORT_OR_SLA_REMINDER(R.string.notification_title_sla),
    OPERATION_ID_NOTIFICATION_ESCORT_OR_SLA_ACTIVATION(R.string.notification_title_sla),
    OPERATION_ID_NOTIFICATION_GENERIC_API_UPDATE(R.string.push_remove_user_from_unit_title)
}
