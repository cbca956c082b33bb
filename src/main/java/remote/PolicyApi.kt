package remote

import com.calvelia.nfresponder.apis.features.policies.model.PolicyFullItemPayload
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit interface for the user's full policies. The body is returned directly, so Retrofit
 * throws HttpException on a non-2xx status.
 */
interface PolicyApi {

    @GET("UserPolicies/Query/json/{org}/{org}")
    suspend fun fetchPolicies(
        @Header("Authorization") authorization: String,
        @Path("org") org: Long,
        @Query("IncludeUserUpdates") includeUserUpdates: Boolean,
        @Query("IncludeTriggers") includeTriggers: Boolean,
        @Query("IncludeGeofences") includeGeofences: Boolean,
    ): PolicyFullItemPayload
}
