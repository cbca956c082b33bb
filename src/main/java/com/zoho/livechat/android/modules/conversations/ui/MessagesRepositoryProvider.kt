/*
 * Builds a MessagesRepository from the application held by MobilistenInitProvider each time it is
 * invoked.
 */
package com.zoho.livechat.android.modules.conversations.ui

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.provider.MobilistenInitProvider

internal object MessagesRepositoryProvider : () -> MessagesRepository {
    override fun invoke(): MessagesRepository {
        // Throws NullPointerException while that application is still null.
        val application = MobilistenInitProvider.application!!
        return MessagesRepository.create(application)
    }
}
