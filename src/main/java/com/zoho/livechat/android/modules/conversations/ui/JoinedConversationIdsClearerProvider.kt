/*
 * Supplies a new JoinedConversationIdsClearer backed by ConversationsHelper's
 * conversationsRepository whenever this function object is invoked.
 */
package com.zoho.livechat.android.modules.conversations.ui

import conversations.JoinedConversationIdsClearer

internal object JoinedConversationIdsClearerProvider : () -> JoinedConversationIdsClearer {
    override fun invoke(): JoinedConversationIdsClearer =
        JoinedConversationIdsClearer(ConversationsHelper.conversationsRepository)
}
