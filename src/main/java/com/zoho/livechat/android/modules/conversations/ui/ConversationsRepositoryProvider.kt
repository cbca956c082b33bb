/*
 * Builds a ConversationsRepository from the application held by MobilistenInitProvider each time
 * it is invoked.
 */
package com.zoho.livechat.android.modules.conversations.ui

import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import com.zoho.livechat.android.provider.MobilistenInitProvider

internal object ConversationsRepositoryProvider : () -> ConversationsRepository {
    override fun invoke(): ConversationsRepository {
        // Throws NullPointerException while that application is still null.
        val application = MobilistenInitProvider.application!!
        return ConversationsRepository.create(application)
    }
}
