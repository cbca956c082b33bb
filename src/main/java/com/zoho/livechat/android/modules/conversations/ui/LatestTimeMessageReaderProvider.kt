/*
 * Supplies a new LatestTimeMessageReader backed by ConversationsHelper's conversationsRepository
 * on every invocation.
 */
package com.zoho.livechat.android.modules.conversations.ui

import conversations.LatestTimeMessageReader

internal object LatestTimeMessageReaderProvider : () -> LatestTimeMessageReader {
    override fun invoke(): LatestTimeMessageReader =
        LatestTimeMessageReader(ConversationsHelper.conversationsRepository)
}
