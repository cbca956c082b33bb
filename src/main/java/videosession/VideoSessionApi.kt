/*
 * Declares Retrofit endpoints for posting a video session update and fetching the TURN server
 * configuration.
 */
package videosession

import app.net.ApiClient
import app.turn.config.TurnServerConfig
import app.turn.config.UpdateOpenTokSessionRequest
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface VideoSessionApi {
    /**
     * Authorization and org default to ApiClient.authorization and
     * ConfigurationStore.instance.orgId, read at each call, so a caller that passes only the body
     * uses whatever values are current then.
     */
    @POST("ui/UpdateOpenTokSession/json/{org}/{org}")
    suspend fun updateOpenTokSession(
        @Body updateOpenTokSessionRequest: UpdateOpenTokSessionRequest,
        @Header("Authorization") authorization: String = ApiClient.authorization,
        @Path("org") org: Long = ConfigurationStore.instance.orgId,
    )

    @GET("ui/GetMTXVideoConnection/json/{org}/{org}")
    suspend fun getMtxVideoConnection(
        @Header("Authorization") authorization: String = ApiClient.authorization,
        @Path("org") org: Long = ConfigurationStore.instance.orgId,
    ): TurnServerConfig

}
