/*
 * Connects the push notification store to the notification screen. Store emissions become domain
 * state, and user intents mark notifications read and then refresh the store. handleAction
 * dispatches each intent. Clearing all and selecting one both go through clearNotifications, which
 * stops early if marking fails. Selecting wraps that clear in a loading flag and then emits a
 * click event.
 */
package com.calvelia.nfresponder.apis.features.notification.ui

import com.calvelia.nfresponder.apis.features.notification.model.LocalPushNotification
import com.calvelia.nfresponder.apis.ui.compose.base.BaseViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import logging.Logger
import app.notification.state.NotificationIntent
import app.notification.state.NotificationState
import app.notification.state.NotificationUiEvent
import app.notification.state.UiNotificationState
import notification.push.PushNotificationStore

class NotificationViewModel(
    private val repo: PushNotificationStore
) : BaseViewModel<UiNotificationState, NotificationState, NotificationIntent, NotificationUiEvent>(
    UiNotificationState(),
    NotificationState(),
) {

    override val domainFlow: Flow<NotificationState>
        get() = repo.observeNotifications().map { notifications -> NotificationState(notifications) }

    override suspend fun handleAction(action: NotificationIntent) {
        when (action) {
            // Acts on the list currently held in domain state, not on anything carried by the
            // intent.
            NotificationIntent.ClearNotifications -> clearNotifications(state.value.domainState.notifications)
            NotificationIntent.LoadNotifications -> repo.getNotifications()
            is NotificationIntent.NotificationSelected -> onNotificationSelect(action.notification)
        }
    }

    private suspend fun clearNotifications(notifications: List<LocalPushNotification>) {
        Logger.log("Clear selected notifications: ${notifications.size}")
        // The return inside onFailure exits clearNotifications, so a failed mark skips both the
        // list and unread-count refreshes.
        repo.markAsRead(notifications)
            .onFailure { return }
        repo.getNotifications()
        repo.getUnreadCount()
    }

    private suspend fun onNotificationSelect(notification: LocalPushNotification) {
        Logger.log("Notification selected clear from the list and open screen")
        // isLoading is reset and the click event is still sent even when the clear stopped on a
        // failed mark.
        uiStateFlow.update { it.copy(isLoading = true) }
        clearNotifications(listOf(notification))
        uiStateFlow.update { it.copy(isLoading = false) }
        eventSubmitter(NotificationUiEvent.NotificationItemClicked(notification))
    }
}
