/*
 * Declares a Retrofit call that queries SOS incidents for an organisation and device.
 */
package app.incident.api

import app.sos.SosIncidentResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

/**
 *
 * Retrofit service for incident queries.
 *
 */
internal interface IncidentApi {

    /**
     * Both {org} placeholders take the same orgId, and the device id becomes the OriginId query
     * parameter.
     */
    @GET("Incident/querySOS/json/{org}/{org}")
    suspend fun querySos(@Header("Authorization") accessToken: String,
                         @Path("org") orgId: Long,
                         @Query("OriginId") deviceId: String
    ): Response<SosIncidentResponse>


}
