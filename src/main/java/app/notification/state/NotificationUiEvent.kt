package app.notification.state

import com.calvelia.nfresponder.apis.features.notification.model.LocalPushNotification

/**
 * One-off events the notifications screen reacts to.
 */
sealed interface NotificationUiEvent {
    /** A notification was opened and marked read; the screen navigates to it. */
    data class NotificationItemClicked(val notification: LocalPushNotification) : NotificationUiEvent
}
