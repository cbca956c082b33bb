/*
 * Runs the multiple-chat restriction check in the caller's current coroutine context, without
 * switching dispatcher.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.utils.LiveChatUtil

internal suspend fun checkMultipleChatRestrictionInPlace(): Boolean {
    return LiveChatUtil.checkMultipleChatRestriction()
}
