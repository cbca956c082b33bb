/*
 * Calls the tracking API's trigger endpoint for a screen name and visitor id, and turns every
 * outcome into a SalesIQResponse: a success with or without data, a parsed server error, or a
 * failure wrapping an exception. The Retrofit service is built on first use from the shared
 * DataModule Retrofit instance, so DataModule must be set up before the first call.
 */
package com.zoho.livechat.android.modules.uts.data.remote

import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.common.data.remote.responses.ResponseErrors
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import rz.TrackingApiService

internal class UTSRemoteDataSource() {

    private val trackingApiService by lazy {
        DataModule.getRetrofit().create(TrackingApiService::class.java)
    }

    suspend fun initiateTrigger(
        screenName: String,
        uvid: String
    ): SalesIQResponse<Any> {
        return try {
            val response = trackingApiService.initiateTrigger(screenName, uvid)

            if (response.isSuccessful) {
                // A successful response with no body still counts as a success, with null data and
                // the status code.
                val bodyObject = response.body() ?: return SalesIQResponse.success(null, response.code())

                try {
                    val body: Any? = bodyObject.data
                    if (body != null) {
                        SalesIQResponse.success(body, response.code(), bodyObject.moreDataAvailable, response.headers().toMultimap().toMap())
                    } else {
                        SalesIQResponse.success(null, response.code())
                    }
                } catch (exception: Throwable) {
                    val error = ResponseErrors.parse(response, DataModule.getGson())
                    // If reading the body throws, the response is parsed for server errors. When
                    // none parse, the body's string form becomes the failure message.
                    error?.let { SalesIQResponse.error(it, response.code()) } ?: SalesIQResponse.failure(Exception(bodyObject.toString()))
                }
            } else {
                // An unsuccessful response with no error body gives a failure with an empty
                // exception. Otherwise parsed errors take priority over the raw error body text.
                val errorBody = response.errorBody() ?: return SalesIQResponse.failure(Exception())
                val error = ResponseErrors.parse(response, DataModule.getGson())
                error?.let { SalesIQResponse.error(it, response.code()) } ?: SalesIQResponse.failure(Exception(errorBody.toString()))
            }

        } catch (exception: Throwable) {
            // Anything thrown by the call or by the handling above is returned as a failure
            // instead of being rethrown.
            SalesIQResponse.failure(exception)
        }
    }
}
