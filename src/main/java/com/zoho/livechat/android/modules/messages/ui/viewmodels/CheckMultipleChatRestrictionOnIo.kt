/*
 * Runs the multiple-chat restriction check on the IO dispatcher and hands its Boolean result to a
 * callback.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.utils.LiveChatUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkMultipleChatRestrictionOnIo(callback: (Boolean) -> Unit) {
    // The callback runs after withContext returns, so it runs back on the caller's dispatcher, not
    // on IO.
    callback(withContext(Dispatchers.IO) {
        LiveChatUtil.checkMultipleChatRestriction()
    })
}
