/*
 * Adds a bearer Authorization header built from the given token to each outgoing OkHttp request
 * whose Authorization header is missing or blank, logging method and URL under the connect id;
 * requests that already carry one pass through unchanged.
 */
package com.calvelia.nfresponder.apis.features.channels.socket

import com.calvelia.nfresponder.apis.utils.logcat.Log

import okhttp3.Interceptor

import okhttp3.Response

class AuthInterceptor(
    private val connectId: Long,
    private val token: String
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        if (request.header("Authorization").isNullOrBlank()) {
            Log.debugLog(
                "PttChatSocketService",
                "[connect#$connectId] Injecting Authorization header into Socket.IO transport request: " + request.method + " " + request.url.toString()
            )
            request = request.newBuilder().addHeader("Authorization", "Bearer $token").build()
        }
        return chain.proceed(request)
    }
}
