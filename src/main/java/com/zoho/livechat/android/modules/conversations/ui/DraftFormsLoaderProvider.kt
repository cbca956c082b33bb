/*
 * Supplies a new DraftFormsLoader over ConversationsHelper's conversationsRepository on each
 * invocation.
 */
package com.zoho.livechat.android.modules.conversations.ui

import conversations.DraftFormsLoader

internal object DraftFormsLoaderProvider : () -> DraftFormsLoader {
    override fun invoke(): DraftFormsLoader =
        DraftFormsLoader(ConversationsHelper.conversationsRepository)
}
