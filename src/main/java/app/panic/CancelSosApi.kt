/*
 * Declares two Retrofit POST calls that send a CancelSosRequest body and differ only in endpoint
 * path; CancelSosRepository picks between them.
 */
package app.panic

import app.net.ApiClient
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.panic.model.CancelSosRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface CancelSosApi {

    /**
     * The org value fills both {org} placeholders, and the header and org fall back to shared
     * client and configuration values when callers omit them.
     */
    @POST("Incident/CancelSOS2/json/{org}/{org}?ShowAssets=true")
    suspend fun cancelSos(
        @Header("Authorization") authorization: String = ApiClient.defaults.authorization,
        @Path("org") org: Long = ConfigurationStore.instance.orgId,
        @Body cancelSosRequest: CancelSosRequest
    ): Response<Unit>

    @POST("Incident/CancelSOS/json/{org}/{org}?ShowAssets=true")
    suspend fun cancelSosLegacy(
        @Header("Authorization") authorization: String = ApiClient.defaults.authorization,
        @Path("org") org: Long = ConfigurationStore.instance.orgId,
        @Body cancelSosRequest: CancelSosRequest
    ): Response<Unit>
}
