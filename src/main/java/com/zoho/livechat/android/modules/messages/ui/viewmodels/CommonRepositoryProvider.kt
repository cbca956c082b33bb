/*
 * Supplies CommonRepository as a zero-argument function, building it from the application held by
 * MobilistenInitProvider on each call.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.common.data.repositories.CommonRepository
import com.zoho.livechat.android.provider.MobilistenInitProvider

internal object CommonRepositoryProvider : () -> CommonRepository {
    override operator fun invoke(): CommonRepository {
        // The !! throws NullPointerException if no application has been set yet.
        return CommonRepository.getInstance(MobilistenInitProvider.getApplication()!!)
    }
}
