/*
 * Fetches the login provider for a user name over HTTP through a Retrofit client that each
 * instance builds once, when it is created. The OkHttp client adds a BaseUrlInterceptor and hands
 * it the host parsed from ApiUrls.hostUrl plus a reference to baseUrl. baseUrl reads
 * authentication.baseUrl every time it is called. fetchLoginProvider runs the request through
 * safeApiCall on the given dispatcher, which defaults to Dispatchers.IO, and returns its Result2.
 */
package com.calvelia.nfresponder.apis.features.login.api

import app.di.AppModules
import app.di.BaseUrlInterceptor
import app.login.LoginProviderResponse
import app.login2.LoginProviderApi
import app.login2.LoginProviderRepository
import com.calvelia.nfresponder.apis.model.authentication.Authentication
import com.calvelia.nfresponder.apis.utils.network.Result2
import com.calvelia.nfresponder.apis.utils.network.safeApiCall
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import logging.Logger
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import urls.ApiUrls

class AuthApiDataSourceImpl(
    private val authentication: Authentication,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : LoginProviderRepository {

    private val jsonMediaType = "application/json".toMediaType()
    /**
     * Falls back to an empty string when ApiUrls.hostUrl cannot be parsed as an HTTP URL.
     */
    private val host: String = ApiUrls.hostUrl.toHttpUrlOrNull()?.host ?: ""
    private val client: OkHttpClient = AppModules.buildHttpClient(
        connectTimeoutSeconds = 10L,
        readTimeoutSeconds = 10L,
        writeTimeoutSeconds = 10L
    ).addInterceptor(
        BaseUrlInterceptor(
            originalHost = host,
            newUrl = ::baseUrl
        )
    )
        .retryOnConnectionFailure(true)
        .followRedirects(true)
        .build()
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl("${ApiUrls.getApiBaseUrl()}/")
        .addConverterFactory(AppModules.buildJson().asConverterFactory(jsonMediaType))
        .client(client)
        .build()
    private val api: LoginProviderApi = retrofit.create(LoginProviderApi::class.java)

    override suspend fun fetchLoginProvider(userName: String): Result2<LoginProviderResponse> {
        return safeApiCall(dispatcher) {
            Logger.log("Getting login provider for username: $userName")
            // The response is cast to the Retrofit type that safeApiCall receives, and the
            // unchecked-cast warning is suppressed.
            @Suppress("UNCHECKED_CAST")
            (api.getLoginProvider(userName) as retrofit2.Response<LoginProviderResponse>)
        }
    }

    fun baseUrl(): String {
        return "https://${authentication.baseUrl}/api/en-US/"
    }
}
