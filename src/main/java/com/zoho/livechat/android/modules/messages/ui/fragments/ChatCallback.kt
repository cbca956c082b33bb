/*
 * Forwards chat operation errors to the fragment's per-chat error display with the chat id and
 * code; success and completion do nothing.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import listeners.ChatOperationCallback

class ChatCallback(private val fragment: ChatFragment): ChatOperationCallback {
    override fun onError(chatId: String, errorCode: Int, message: String) {
        fragment.showErrorForChat(chatId, errorCode)
    }

    override fun onSuccess() {}

    override fun onComplete() {}
}
