/*
 * Supplies a new ChatDetailsReader, built over ConversationsHelper's commonPreferencesRepository,
 * on each invocation.
 */
package com.zoho.livechat.android.modules.conversations.ui

import chatdetails.ChatDetailsReader

internal object ChatDetailsReaderProvider : () -> ChatDetailsReader {
    override fun invoke(): ChatDetailsReader =
        ChatDetailsReader(ConversationsHelper.commonPreferencesRepository)
}
