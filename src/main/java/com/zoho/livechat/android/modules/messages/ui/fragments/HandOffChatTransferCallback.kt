/*
 * Adapts ChatCallback for a hand-off transfer so that only failures reach the fragment, and
 * completion and success do nothing.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import androidx.lifecycle.lifecycleScope
import api.ChatCallback
import kotlinx.coroutines.launch

class HandOffChatTransferCallback(
    private val fragment: ChatFragment,
) : ChatCallback {
    override fun onError(chatId: String?, errorCode: Int, errorMessage: String?) {
        // Reporting runs in the fragment's lifecycleScope, so it is cancelled if the fragment's
        // lifecycle is destroyed first.
        fragment.lifecycleScope.launch {
            fragment.reportHandOffError(errorCode)
        }
    }

    override fun onComplete() = Unit

    override fun onSuccess() = Unit
}
