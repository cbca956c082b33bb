package app.notification.ui

import androidx.compose.runtime.Composable
import com.calvelia.nfresponder.apis.features.notification.ui.NotificationScreen

/**
 * Composable lambdas used by the notification fragment.
 */
object NotificationComposables {
    /**
     * Held as a value so callers can pass the screen without calling it.
     */
    val notificationScreen: @Composable () -> Unit = { NotificationScreen() }
}
