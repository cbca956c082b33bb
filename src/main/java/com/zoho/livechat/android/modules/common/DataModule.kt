package com.zoho.livechat.android.modules.common

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.zoho.livechat.android.utils.LiveChatUtil
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The live chat's shared Gson and the Retrofit client of the chat's server. */
object DataModule {

    @get:JvmName("gsonValue") private val gson: Gson by lazy { GsonBuilder().create() }

    @Volatile
    private var retrofit: Retrofit? = null

    @JvmStatic
    fun getGson(): Gson = gson

    /**
     * The client for the chat server whose address the app configured (the "server_url" setting). It throws
     * IllegalStateException while none is set.
     */
    @JvmStatic
    fun getRetrofit(): Retrofit {
        retrofit?.let { return it }
        val baseUrl = LiveChatUtil.preferences?.getString("server_url", null)
            ?: throw IllegalStateException("No chat server configured")
        return Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .also { retrofit = it }
    }
}
