/*
 * Supplies a new ConversationsClearer over ConversationsHelper's conversationsRepository whenever
 * this function object is invoked.
 */
package com.zoho.livechat.android.modules.conversations.ui

import conversations.ConversationsClearer

internal object ConversationsClearerProvider : () -> ConversationsClearer {
    override fun invoke(): ConversationsClearer =
        ConversationsClearer(ConversationsHelper.conversationsRepository)
}
