package com.zoho.livechat.android.modules.conversations.ui

import listeners.ChatCallback

/**
 * Runs the can-start-chat check with the given state and callback.
 */
private suspend fun updateCanStartChat(
    isResumeTimeOut: Boolean,
    isChatExists: Boolean,
    isConnectedToInternet: Boolean,
    callback: ChatCallback<Boolean>
) {
    // Flags are passed by name, so reordering checkCanStartChat's parameters cannot silently swap
    // these booleans.
    checkCanStartChat(
        isResumeTimeOut = isResumeTimeOut,
        isChatExists = isChatExists,
        isConnectedToInternet = isConnectedToInternet,
        callback = callback
    )
}
