/*
 * Notification record: payload may be null, time is kept as a raw string.
 */
package com.calvelia.nfresponder.apis.features.notification.model

data class PushNotificationData(
    val id: Long,
    val mobileUserId: Long,
    val operationId: Long,
    val organizationId: Long,
    val payload: Payload?,
    val time: String,
    val isReadNotification: Boolean,
)
