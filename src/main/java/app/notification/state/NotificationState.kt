/*
 * Holds the local push notifications to show, empty by default.
 */
package app.notification.state

import com.calvelia.nfresponder.apis.features.notification.model.LocalPushNotification

data class NotificationState(
    val notifications: List<LocalPushNotification> = listOf()
)
