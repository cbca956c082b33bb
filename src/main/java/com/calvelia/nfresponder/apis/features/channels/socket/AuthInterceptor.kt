package com.calvelia.nfresponder.apis.features.channels.socket

import com.calvelia.nfresponder.apis.utils.logcat.Log

import e40.u_2

import okhttp3.Response

/**
 * The token arrives with any "Bearer " prefix already stripped, and the prefix is added back here.
 * connectId only tags log lines.
 */
class AuthInterceptor(
    private val connectId: Long,
    private val token: String
) : u_2 {

    override fun intercept(chain: u_2.a_2): Response {
        var request = chain.c()
        if (request.d("Authorization").isNullOrBlank()) {
            Log.debug(
                "PttChatSocketService",
                "[connect#$connectId] Injecting Authorization header into Socket.IO transport request: " + request.h() + " " + request.l().toString()
            )
            request = request.i().a("Authorization", "Bearer $token").b()
        }
        return chain.a(request)
    }
}
