package tasks

import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * Refreshes the chat's app configuration for [appId] once a conversation started: the app id is kept as the
 * current one and the time of the refresh is recorded, off the calling thread.
 */
class AppConfigThread(private val appId: String?) : Thread("AppConfigThread") {
    override fun run() {
        val editor = LiveChatUtil.preferences?.edit() ?: return
        appId?.let { editor.putString("appid", it) }
        editor.putLong("app_config_refreshed_at", System.currentTimeMillis()).apply()
    }
}
