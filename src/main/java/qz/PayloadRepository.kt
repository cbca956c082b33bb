package qz

import com.zoho.livechat.android.modules.notifications.sdk.entities.SalesIQNotificationPayload
import lz.NotificationsRepository

/** Reads the payload of a live chat push message, taking its badge count over when asked to. */
class PayloadRepository(private val repository: NotificationsRepository) {

    suspend fun fetch(map: Map<String, String>, setBadgeCount: Boolean): Result<SalesIQNotificationPayload?> = runCatching {
        val payload = repository.parsePayload(map)
        if (setBadgeCount) payload.badgeCount?.let { repository.setBadgeCount(it) }
        payload
    }
}
