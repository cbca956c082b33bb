/*
 * Each invocation returns a new empty thread-safe map from String keys to VisitorChat callbacks.
 */
package com.zoho.livechat.android.modules.conversations.ui

import listeners.ChatCallback
import com.zoho.livechat.android.VisitorChat
import java.util.concurrent.ConcurrentHashMap

internal object StartChatCallbacksProvider : () -> ConcurrentHashMap<String, ChatCallback<VisitorChat>> {
    /**
     * ConcurrentHashMap rejects null keys and values.
     */
    override fun invoke(): ConcurrentHashMap<String, ChatCallback<VisitorChat>> =
        ConcurrentHashMap<String, ChatCallback<VisitorChat>>()
}
