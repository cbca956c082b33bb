/*
 * Resolved notification for local display; the action selects its title, and only incidentId may
 * be null.
 */
package com.calvelia.nfresponder.apis.features.notification.model

data class LocalPushNotification(
    val action: OperationId,
    val time: TimeResult,
    val body: String,
    val incidentId: Long?,
    val operationId: Long,
    val mobileUserId: Long,
    val organizationId: Long,
    val notificationId: Long,
)
