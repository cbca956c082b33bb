/*
 * Declares the Retrofit calls for assets: reading an asset's logs, upserting an asset, uploading
 * an asset image, setting an incident contact action and searching assets. Each call is a suspend
 * function whose authorization header and org id default to values read from ApiClient.defaults
 * and ConfigurationStore at call time. A change of org or token therefore applies from the next
 * call on. Retrofit fills every {org} placeholder with the same id, so both path segments carry
 * one value.
 */
package app.assets.api

import app.asset.api.AssetImageUploadRequest
import app.asset.api.AssetLogsResponse
import app.asset.api.AssetSearchResponse
import app.asset.api.AssetUploadResponse
import app.asset.api.CreateAssetRequest
import app.asset.api.CreateAssetResponse
import app.asset.api.CreateLogRequest
import app.net.ApiClient
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface AssetApi {
    /**
     * The type-config filter and action calculation flags are fixed in the URL; only AssetId is
     * appended per call. With a plain body type, Retrofit throws on a non-2xx status instead of
     * returning.
     */
    @GET("Assets/Query/json/{org}/{org}?FilterByTypeConfig=true&CalcAssetActions=true")
    suspend fun getAssetLogs(
        @Header("Authorization") authorization: String = ApiClient.defaults.authorization(),
        @Path("org") org: Long = ConfigurationStore.getInstance().orgId,
        @Query("AssetId") assetId: Long
    ): AssetLogsResponse

    @POST("Assets/Upsert/json/{org}/{org}")
    suspend fun createAsset(
        @Header("Authorization") authorization: String = ApiClient.defaults.authorization(),
        @Path("org") org: Long = ConfigurationStore.getInstance().orgId,
        @Body createAssetRequest: CreateAssetRequest
    ): CreateAssetResponse

    @POST("Files/UploadFile/json/{org}/{org}")
    suspend fun uploadAssetImage(
        @Header("Authorization") authorization: String = ApiClient.defaults.authorization(),
        @Path("org") org: Long = ConfigurationStore.getInstance().orgId,
        @Body assetImageUploadRequest: AssetImageUploadRequest
    ): AssetUploadResponse

    /**
     * Returns Response<Unit>, so a failed status reaches the caller as a value to check rather
     * than as an exception.
     */
    @POST("IncidentContactPersons/SetAction/json/{org}/{org}")
    suspend fun createLog(
        @Header("Authorization") authorization: String = ApiClient.defaults.authorization(),
        @Path("org") org: Long = ConfigurationStore.getInstance().orgId,
        @Body createLogRequest: CreateLogRequest
    ): Response<Unit>


    /**
     * Paging is fixed at start 0 and limit 30, so at most one page of results comes back. The
     * imageUrl argument is sent as the "text" query.
     */
    @GET("assets/search/json/{org}/{org}?SearchPolicy=3&start=0&Limit=30&FilterByTypeConfig=true&callSource=android&bitwiseAssetSearchSource=4")
    suspend fun assetSearch(
        @Header("Authorization") authorization: String = ApiClient.defaults.authorization(),
        @Path("org") org: Long = ConfigurationStore.getInstance().orgId,
        @Query("text") imageUrl: String
    ): Response<AssetSearchResponse>
}
