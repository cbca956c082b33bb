/*
 * Supplies a new ChatDetailsSaver, built over ConversationsHelper's commonPreferencesRepository,
 * on each invocation.
 */
package com.zoho.livechat.android.modules.conversations.ui

import chatdetails.ChatDetailsSaver

internal object ChatDetailsSaverProvider : () -> ChatDetailsSaver {
    override fun invoke(): ChatDetailsSaver =
        ChatDetailsSaver(ConversationsHelper.commonPreferencesRepository)
}
