/*
 * Holds the notification screen's loading flag, false by default.
 */
package app.notification.state

data class UiNotificationState(
    val isLoading: Boolean = false
)
