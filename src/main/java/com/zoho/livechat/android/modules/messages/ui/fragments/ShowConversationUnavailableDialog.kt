/*
 * Checks whether the fragment's chat, looked up by conversation id and then by chat id, is
 * unavailable. If it is, a dialog is shown whose callbacks close the hosting activity.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import com.zoho.livechat.android.R
import com.zoho.livechat.android.utils.LiveChatUtil
import extensions.isChatUnavailable
import extensions.isViewAvailable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun showConversationUnavailableDialog(fragment: ChatFragment) {
    // Only the lookup runs on IO; the rest resumes on the caller's dispatcher, where the dialog is
    // shown.
    val chat = withContext(Dispatchers.IO) {
        fetchChatForConversation(fragment)
    }
    if (isChatUnavailable(chat)) {
        val title = fragment.getString(R.string.mobilisten_conversation_unavailable)
        val buttonText = fragment.getString(R.string.mobilisten_common_okay)
        // Keyboard hiding is skipped when the fragment's view is not available; the dialog is
        // still shown.
        if (fragment.view.isViewAvailable()) {
            LiveChatUtil.hideKeyboard(fragment.view)
        }
        fragment.showDialog(
            title,
            buttonText,
            { _, _ -> fragment.activity?.finish() },
            { _ -> fragment.activity?.finish() }
        )
    }
}
