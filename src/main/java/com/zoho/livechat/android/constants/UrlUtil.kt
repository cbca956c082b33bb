package com.zoho.livechat.android.constants

import com.zoho.livechat.android.utils.LiveChatUtil

/** Addresses on the chat's server. */
object UrlUtil {
    /** The server's address without a trailing slash; empty while the app configured none. */
    @JvmStatic
    fun getBaseUrl(): String = LiveChatUtil.preferences?.getString("server_url", null)?.trimEnd('/') ?: ""
}
