package com.zoho.livechat.android.modules.common

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.zoho.livechat.android.R
import com.zoho.livechat.android.provider.MobilistenInitProvider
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
     * The client for the chat server whose address the app configured: the SDK's "server_url" setting, else the app's
     * livechat_server_url resource. It throws IllegalStateException while neither is set.
     */
    @JvmStatic
    fun getRetrofit(): Retrofit {
        val baseUrl = getServerUrl() ?: throw IllegalStateException("No chat server configured")
        retrofit?.takeIf { it.baseUrl().toString() == "$baseUrl/" }?.let { return it }
        return Retrofit.Builder()
            .baseUrl("$baseUrl/")
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .also { retrofit = it }
    }

    /** The chat server's address without a trailing slash, or null while none is configured. */
    @JvmStatic
    fun getServerUrl(): String? {
        val application = MobilistenInitProvider.application
        // Kept with the SDK's keys (ZohoSalesIQ.init), which clearing the visitor's data leaves.
        val configured = application?.getSharedPreferences("siq_sdk", Context.MODE_PRIVATE)?.getString("server_url", null)
            ?: application?.getString(R.string.livechat_server_url)
        return configured?.trimEnd('/')?.takeIf { it.isNotEmpty() }
    }
}
