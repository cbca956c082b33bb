package config

import com.zoho.livechat.android.utils.LiveChatUtil

/** Switches of the SDK that the app can set. */
object SDKConfig {
    /** Whether transcripts are synced from the chat's server. */
    @JvmStatic
    fun canSyncMessages(): Boolean = LiveChatUtil.preferences?.getBoolean("sync_messages", true) ?: true
}
