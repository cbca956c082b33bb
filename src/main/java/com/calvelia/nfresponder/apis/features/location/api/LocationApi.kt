package com.calvelia.nfresponder.apis.features.location.api

import com.calvelia.nfresponder.apis.features.location.api.model.LocationDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface LocationApi {

    /**
     * Both path segments bind to the single "org" parameter, giving
     * "Locations/Update/json/<org>/<org>". Returns Unit, so the response body is discarded.
     */
    @POST("Locations/Update/json/{org}/{org}")
    suspend fun uploadLocation(
        @Header("Authorization") authorization: String,
        @Path("org") organizationId: Long,
        @Body location: LocationDto
    ): Response<Unit>
}
