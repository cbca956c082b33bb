/*
 * Fetches asset detail records from the server, keeps them in memory, and uploads dynamic form
 * field values. getFormKeysById checks its own cache first and otherwise goes through
 * getAssetDetailsByAssetId. That method checks the details cache before calling the API, which is
 * built on first use. Both caches are concurrent maps keyed by the lookup item, so a cache hit
 * depends on AssetLookupItem's equals and hashCode. Failures other than cancellation come back as
 * null instead of being thrown.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.repo

import app.assets2.AssetApi
import app.net.ApiClient
import app.net.ServerUrlBuilder
import asset.AssetFromData
import com.google.gson.GsonBuilder
import com.calvelia.nfresponder.apis.features.dynamic.model.FormKeys
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDetailsItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupItem
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException

object AssetRepo {
    private var formKeysCache: MutableMap<AssetLookupItem, FormKeys> = ConcurrentHashMap()
    private var detailsCache: MutableMap<AssetLookupItem, AssetLookupDetailsItem> = ConcurrentHashMap()
    /**
     * Maps a form's objectId to its field id and (value, selectedValues) pair, as written by
     * saveFormData.
     */
    private val formFieldsByFormId: MutableMap<Long, Map<Int, Pair<String, String>>> = ConcurrentHashMap() // in-memory cache

    /**
     * The API is built lazily, so the base URL is read once, on first access, and kept from then
     * on.
     */
    private val apiLazy = lazy { createApi() }
    private val api: AssetApi get() = apiLazy.value

    private fun createApi(): AssetApi {
        val gson = GsonBuilder()
            .setLenient()
            .create()
        // Retrofit requires a base URL that ends in a slash, so one is appended to the built
        // server path.
        return Retrofit.Builder().addConverterFactory(GsonConverterFactory.create(gson))
            .baseUrl(ServerUrlBuilder().buildEncodedPath().build().toString() + "/")
            .build()
            .create(AssetApi::class.java)
    }

    /**
     * A null value or selection becomes an empty string; if two fields share an id, the later one
     * wins.
     */
    private fun toFieldMap(formData: AssetFromData): Map<Int, Pair<String, String>> {
        return formData.dynamicFields.associate { it.id to (it.value.orEmpty() to it.selectedValues.orEmpty()) }
    }


    /**
     * FormKeys are built from the details' templateId and assetId with a fixed 1. A null result is
     * not cached, so the next call tries the network again.
     */
    suspend fun getFormKeysById(assetLookupItem: AssetLookupItem): FormKeys? {
        val key = formKeysCache[assetLookupItem]
        if (key != null)
            return key

        getAssetDetailsByAssetId(assetLookupItem)?.let {
            val formKeys = FormKeys(it.templateId, it.assetId, 1)
            formKeysCache[assetLookupItem] = formKeys
            return formKeys
        }
        return null
    }

    suspend fun getAssetDetailsByAssetId(assetLookupItem: AssetLookupItem): AssetLookupDetailsItem? {
        return try {
            // This return leaves the whole function at once, skipping the network call.
            detailsCache[assetLookupItem]?.let { return it }

            val response = api.getAssetDetailsByAssetId(
                ApiClient.defaults.authHeader(),
                ConfigurationStore.getInstance().orgId,
                assetLookupItem.assetId,
                assetLookupItem.assetExternalId
            )
            // Only the first asset in the response is used; a null or empty list gives null and
            // caches nothing.
            response.assets?.firstOrNull()?.let {
                detailsCache[assetLookupItem] = it
                return it
            }
            null
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
    }


    /**
     * The local map is updated before the upload, so it holds the new values even if the upload
     * throws; upload errors are not caught here.
     */
    internal suspend fun saveFormData(formData: AssetFromData) {
        formFieldsByFormId[formData.objectId] = toFieldMap(formData)
        api.upsertDynamicFields(
            ApiClient.defaults.authHeader(),
            ConfigurationStore.getInstance().orgId,
            formData
        )
    }

}
