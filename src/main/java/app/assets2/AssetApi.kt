/*
 * Declares the Retrofit calls for an asset service: one posts dynamic-field data and the other
 * queries a single asset. Each call takes a ready-made Authorization header value from the caller.
 * The organization ID fills both {org} path segments.
 */
package app.assets2

import asset.AssetFromData
import asset.AssetQuery
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

internal interface AssetApi {

    /**
     * Returns the raw Response, so the caller checks the HTTP status; there is no body to parse.
     */
    @POST("DynamicFields/Upsert/json/{org}/{org}")
    suspend fun upsertDynamicFields(
        @Header("Authorization") authHeader: String,
        @Path("org") organizationId: Long,
        @Body body: AssetFromData
    ): Response<Unit>

    /**
     * Callers pass either the numeric ID or the external ID. A null query value is left out of the
     * URL.
     */
    @GET("Assets/Query/json/{org}/{org}")
    suspend fun getAssetDetailsByAssetId(
        @Header("Authorization") authHeader: String,
        @Path("org") organizationId: Long,
        @Query("AssetId") assetId: Long?,
        @Query("AssetExternalId") assetExternalId: String?,
        @Query("CalcAssetActions") calcAssetActions: Boolean? = true,
        @Query("FilterByTypeConfig") filterByTypeConfig: Boolean? = true,
        @Query("callSource") callSource: String? = "android"
    ): AssetQuery
}
