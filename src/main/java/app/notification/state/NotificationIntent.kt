package app.notification.state

import com.calvelia.nfresponder.apis.features.notification.model.LocalPushNotification

/**
 * What the notifications screen asks its view model to do.
 */
sealed interface NotificationIntent {
    /** Marks every listed notification as read. */
    data object ClearNotifications : NotificationIntent

    data object LoadNotifications : NotificationIntent

    /** The user opened this notification. */
    data class NotificationSelected(val notification: LocalPushNotification) : NotificationIntent
}
