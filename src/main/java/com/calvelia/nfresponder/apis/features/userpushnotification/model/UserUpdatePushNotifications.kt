/*
 * Wraps a list of UpdatePushNotification records as one serializable body under the
 * PushNotificationsToUpdate key.
 */
package com.calvelia.nfresponder.apis.features.userpushnotification.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserUpdatePushNotifications (
    @SerialName("PushNotificationsToUpdate")
    val updatePushNotificationList:MutableList<UpdatePushNotification>
)
