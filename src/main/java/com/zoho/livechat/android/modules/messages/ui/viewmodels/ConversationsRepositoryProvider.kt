/*
 * Supplies ConversationsRepository as a zero-argument function, building it from the application
 * held by MobilistenInitProvider on each call.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import com.zoho.livechat.android.provider.MobilistenInitProvider

internal object ConversationsRepositoryProvider : () -> ConversationsRepository {
    override operator fun invoke(): ConversationsRepository {
        // The !! throws NullPointerException if no application has been set yet.
        return ConversationsRepository.getInstance(MobilistenInitProvider.getApplication()!!)
    }
}
