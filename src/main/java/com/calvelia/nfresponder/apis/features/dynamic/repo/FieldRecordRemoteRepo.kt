/*
 * Fetches field records from the server through a Retrofit API and fills in defaults on each
 * record before returning it. Every request passes through HeaderInterceptor, which adds the
 * current ApiClient default headers. The API object is built on first use and then reused.
 * runCycle and shutdown do nothing.
 */
package com.calvelia.nfresponder.apis.features.dynamic.repo

import android.content.Context
import app.net.ApiClient
import app.net.ServerUrlBuilder
import com.google.gson.GsonBuilder
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import dynamicfields.FieldRecordSource
import network.dynamicfields.DynamicFieldsApi
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class FieldRecordRemoteRepo(private val context: Context) : FieldRecordSource {
    private val client = OkHttpClient.Builder().addInterceptor(HeaderInterceptor()).build()
    /**
     * createApi runs on the first access to api, so ServerUrlBuilder is read only then, and the
     * Retrofit instance keeps that base URL for the life of this object.
     */
    private val apiLazy = lazy { createApi() }
    private val api get() = apiLazy.value

    /**
     * Retrofit requires a base URL ending in a slash, which is why "/" is appended; the lenient
     * Gson also accepts slightly malformed JSON.
     */
    private fun createApi() = Retrofit.Builder()
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
        .baseUrl(ServerUrlBuilder().buildEncodedPath().toString() + "/")
        .build()
        .create(DynamicFieldsApi::class.java)


    override suspend fun shutdown() {}

    override suspend fun fetchFieldRecords(templateId: Int, objectId: Long, objectType: Int): List<FieldRecord> {
        val result = api.queryFields(
            ApiClient.defaults.token(),
            ConfigurationStore.getInstance().orgId,
            objectId,
            templateId,
            objectType
        )

        val items = mutableListOf<FieldRecord>()
        // Records are changed in place, so the returned result carries the requested templateId
        // and the empty-string defaults.
        result.forEach {
            it.templateId = templateId
            if (it.selectedValues == null) it.selectedValues = ""
            if (it.fieldValue.value == null) it.fieldValue.value = ""
            items.add(it)
        }

        return result
    }

    override suspend fun runCycle() {
    }

    /**
     * Headers are read from ApiClient.defaults on every request, so later header changes apply to
     * later calls; header() replaces any value already set under the same name.
     */
    class HeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val original: Request = chain.request()

            val builder = original.newBuilder()

            ApiClient.defaults.headers().forEach { (key, value) ->
                builder.header(key, value)
            }

            val request: Request = builder.build()

            return chain.proceed(request)
        }
    }
}
