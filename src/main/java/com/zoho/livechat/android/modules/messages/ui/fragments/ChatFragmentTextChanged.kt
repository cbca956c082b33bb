/*
 * Forwards text-change events from the chat fragment to the shared time utility.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import common.TimeUtil

internal suspend fun ChatFragment.handleTextChanged() {
    TimeUtil.onTextChanged()
}
