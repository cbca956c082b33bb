/*
 * Retrofit interface for an organization's alerts and policies: one call posts a geofence polygon
 * alert and one fetches user policies, and both send the caller's Authorization header value.
 */
package alerts

import com.calvelia.nfresponder.apis.features.policies.model.PolicyFullItemPayload
import geofence.alert.GeoFenceAlert
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface AlertPolicyApi {

    /**
     * The one org argument fills both {org} placeholders in the path. Because the return type is
     * Response, a non-2xx status comes back as a value rather than being thrown.
     */
    @POST("Alerts/InsertPolygonAlert/json/{org}/{org}")
    suspend fun insertPolygonAlert(
        @Header("Authorization") authorization: String,
        @Path("org") org: Long,
        @Body alert: GeoFenceAlert
    ): Response<Unit>

    @GET("UserPolicies/Query/json/{org}/{org}")
    suspend fun queryUserPolicies(
        @Header("Authorization") authorization: String,
        @Path("org") org: Long,
    ): PolicyFullItemPayload
}
