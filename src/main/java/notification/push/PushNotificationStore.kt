/*
 * Defines storage for local push notifications. It offers snapshot and Flow readers for the list
 * and the unread count, and markAsRead, which returns a Result.
 */
package notification.push

import com.calvelia.nfresponder.apis.features.notification.model.LocalPushNotification

import kotlinx.coroutines.flow.Flow

interface PushNotificationStore {

    fun observeNotifications(): Flow<List<LocalPushNotification>>

    suspend fun getNotifications(): List<LocalPushNotification>

    fun observeUnreadCount(): Flow<Int>

    suspend fun getUnreadCount(): Int

    suspend fun markAsRead(notifications: List<LocalPushNotification>): Result<Unit>
}
