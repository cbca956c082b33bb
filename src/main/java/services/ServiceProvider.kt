/*
 * Creates an ApiService from DataModule's Retrofit instance anew on every call.
 */
package services

import com.zoho.livechat.android.modules.common.DataModule
import api.ApiService

object ServiceProvider {
    fun getApiService(): ApiService {
        return DataModule.getRetrofit().create(ApiService::class.java)
    }
}
