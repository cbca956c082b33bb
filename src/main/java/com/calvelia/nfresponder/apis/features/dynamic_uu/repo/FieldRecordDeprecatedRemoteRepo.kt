/*
 * Fetches a template's field records from the server through a Retrofit API built on first use,
 * with lenient Gson parsing. Each returned record is tagged with the requested template id.
 * Clearing throws, and the cycle and shutdown hooks do nothing.
 */
package com.calvelia.nfresponder.apis.features.dynamic_uu.repo

import android.content.Context
import com.google.gson.GsonBuilder
import com.calvelia.nfresponder.apis.features.dynamic_uu.model.FieldRecordDeprecated
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import app.dynamicfields.DynamicFieldsApi
import app.net.ApiClient
import app.net.ServerUrlBuilder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import app.records.FieldRecordSource
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class FieldRecordDeprecatedRemoteRepo(private val context: Context) : FieldRecordSource {

    private val client = OkHttpClient.Builder().addInterceptor(HeaderInterceptor()).build()

    /**
     * Being lazy, the server URL is read on the first loadRecords call, not at construction.
     */
    private val api by lazy { createApi() }

    companion object {
        private fun createApi(): DynamicFieldsApi {
            val gson = GsonBuilder().setLenient().create()
            return Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl("${ServerUrlBuilder().buildPathString()}/")
                .build().create(DynamicFieldsApi::class.java)
        }
    }

    // The fetched records are tagged with the template they were requested for
    override suspend fun loadRecords(templateId: Int): List<FieldRecordDeprecated> =
        api.queryFields(ApiClient.defaults.authHeader(), ConfigurationStore.getInstance().orgId, templateId)
            .apply {
                forEach {
                    it.templateId = templateId
                }
            }

    /**
     * Throws on every call, so records can only be cleared through the local store.
     */
    override suspend fun clearRecords() =
        throw NotImplementedError("Remote cannot update")

    override suspend fun runCycle() {}

    override suspend fun shutdown() {}


    class HeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val builder = chain.request().newBuilder()

            // addHeader appends, so a header already on the request gets a second value instead of
            // being replaced.
            ApiClient.defaults.headers.forEach {
                builder.addHeader(it.key, it.value)
            }

            return chain.proceed(builder.build())
        }
    }
}
