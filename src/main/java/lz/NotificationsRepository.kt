package lz

import android.content.Context
import com.zoho.livechat.android.modules.notifications.sdk.entities.SalesIQNotificationPayload
import com.zoho.livechat.android.provider.MobilistenInitProvider

/** The live chat's push notifications: reads their payloads and keeps the unread badge count. */
class NotificationsRepository private constructor() {

    private val preferences
        get() = MobilistenInitProvider.appContext?.getSharedPreferences("siq_notifications", Context.MODE_PRIVATE)

    fun getBadgeCount(): Int? = preferences?.takeIf { it.contains(KEY_BADGE) }?.getInt(KEY_BADGE, 0)

    fun setBadgeCount(count: Int) {
        preferences?.edit()?.putInt(KEY_BADGE, count)?.apply()
    }

    /** The payload of a push message's data; it must carry a type. */
    fun parsePayload(map: Map<String, String>): SalesIQNotificationPayload {
        val type = map["type"] ?: map["mode"] ?: throw IllegalArgumentException("Not a live chat notification")
        return SalesIQNotificationPayload(
            type = type,
            chatId = map["chid"] ?: map["chat_id"],
            title = map["title"],
            message = map["message"] ?: map["msg"],
            senderName = map["sender_name"] ?: map["dname"],
            badgeCount = map["badge_count"]?.toIntOrNull(),
            data = map,
        )
    }

    companion object {
        private const val KEY_BADGE = "badge_count"
        @get:JvmName("instanceValue") private val instance by lazy { NotificationsRepository() }

        @JvmStatic
        fun getInstance(): NotificationsRepository = instance
    }
}
