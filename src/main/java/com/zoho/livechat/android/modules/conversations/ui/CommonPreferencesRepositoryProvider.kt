/*
 * Builds a CommonPreferencesRepository from the application held by MobilistenInitProvider each
 * time it is invoked.
 */
package com.zoho.livechat.android.modules.conversations.ui

import com.zoho.livechat.android.modules.commonpreferences.data.repositories.CommonPreferencesRepository
import com.zoho.livechat.android.provider.MobilistenInitProvider

internal object CommonPreferencesRepositoryProvider : () -> CommonPreferencesRepository {
    override fun invoke(): CommonPreferencesRepository {
        // Throws NullPointerException if the application has not been set yet.
        val application = MobilistenInitProvider.application!!
        return CommonPreferencesRepository.create(application)
    }
}
