package com.calvelia.nfresponder.apis.features.notification.repo

import com.calvelia.nfresponder.apis.features.notification.model.LocalPushNotification
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import notification.push.PushNotificationStore
import notification.push.buildUpdateRequest
import notification.push.toLocalPushNotifications
import notification.push.toPushNotificationData
import pushnotification.PushNotificationService

/**
 * Keeps the user's unread notifications and their count as flows, refreshed from the server on
 * each get. A failed fetch leaves the last values in place.
 */
class PushNotificationRepositoryImpl(
    private val service: PushNotificationService,
) : PushNotificationStore {

    private val notifications = MutableStateFlow<List<LocalPushNotification>>(emptyList())

    private val unreadCount = MutableStateFlow(0)

    override fun observeNotifications(): Flow<List<LocalPushNotification>> = notifications.asStateFlow()

    override suspend fun getNotifications(): List<LocalPushNotification> {
        service.getPushNotifications().onSuccess { response ->
            notifications.value = response.toPushNotificationData()
                .filter { !it.isReadNotification }
                .toLocalPushNotifications()
        }
        return notifications.value
    }

    override fun observeUnreadCount(): Flow<Int> = unreadCount.asStateFlow()

    override suspend fun getUnreadCount(): Int {
        service.getNotificationCount().onSuccess { count ->
            unreadCount.value = count
        }
        return unreadCount.value
    }

    override suspend fun markAsRead(notifications: List<LocalPushNotification>): Result<Unit> =
        service.updatePushNotifications(notifications.buildUpdateRequest())
}
