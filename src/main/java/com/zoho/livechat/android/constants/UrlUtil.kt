package com.zoho.livechat.android.constants

import com.zoho.livechat.android.modules.common.DataModule

/** Addresses on the chat's server. */
object UrlUtil {
    /** The server's address without a trailing slash; empty while the app configured none. */
    @JvmStatic
    fun getBaseUrl(): String = DataModule.getServerUrl() ?: ""
}
