/*
 * Supplies the messages repository as a no-argument function, built by the repository factory from
 * the init provider's application context.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.provider.MobilistenInitProvider

/**
 * Lazy initializer for the messages repository of [ChatViewModel].
 */
internal object MessagesRepositoryProvider : () -> MessagesRepository {
    /**
     * Throws when the app context is still null.
     */
    override fun invoke(): MessagesRepository =
        MessagesRepository.factory.create(MobilistenInitProvider.appContext!!)
}
