/*
 * Passes a draft string straight to ConversationsHelper.loadDraft as a suspending call.
 */
package com.zoho.livechat.android.modules.conversations.ui

private suspend fun loadDraftIntoConversation(draft: String) {
    ConversationsHelper.loadDraft(draft = draft)
}
