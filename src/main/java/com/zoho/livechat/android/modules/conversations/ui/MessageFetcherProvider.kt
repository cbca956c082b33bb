/*
 * Supplies a new MessageFetcher over ConversationsHelper's messagesRepository on each invocation.
 */
package com.zoho.livechat.android.modules.conversations.ui

import app.messages.usecases.MessageFetcher

internal object MessageFetcherProvider : () -> MessageFetcher {
    override fun invoke(): MessageFetcher =
        MessageFetcher(ConversationsHelper.messagesRepository)
}
