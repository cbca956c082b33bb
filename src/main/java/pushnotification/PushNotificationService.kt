/*
 * Suspending contract for reading the notification count, fetching push notifications and updating
 * them. Each call returns a Result that carries either the value or a failure.
 */
package pushnotification

import com.calvelia.nfresponder.apis.features.userpushnotification.model.ResponsePushNotification
import com.calvelia.nfresponder.apis.features.userpushnotification.model.UserUpdatePushNotifications

interface PushNotificationService {
    suspend fun getNotificationCount(): Result<Int>
    suspend fun getPushNotifications(): Result<ResponsePushNotification>
    suspend fun updatePushNotifications(userPushNotifications: UserUpdatePushNotifications): Result<Unit>
}
