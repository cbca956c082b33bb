/*
 * Supplies a new ConversationJoiner over ConversationsHelper's conversationsRepository on each
 * invocation.
 */
package com.zoho.livechat.android.modules.conversations.ui

import conversations.ConversationJoiner

internal object ConversationJoinerProvider : () -> ConversationJoiner {
    override fun invoke(): ConversationJoiner =
        ConversationJoiner(ConversationsHelper.conversationsRepository)
}
