package com.zoho.livechat.android.utils

/** Whether the visitor may leave a message while no operator is online. */
object OfflineMessageUtil {
    @JvmStatic
    fun canShowOfflineMessage(): Boolean = LiveChatUtil.preferences?.getBoolean("offline_message_enabled", true) ?: true
}
