package com.zoho.livechat.android.messaging.wms.common

import com.zoho.livechat.android.comm.LiveChatAdapter

/** Helpers of the chat's messaging connection. */
object WmsUtil {

    /** Whether the connection is still being set up, so that sending should wait for it. */
    @JvmStatic
    fun awaitConnection(): Boolean = LiveChatAdapter.getConnectionStatus() == LiveChatAdapter.Status.CONNECTING
}
