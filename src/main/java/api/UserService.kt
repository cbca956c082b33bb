/*
 * Retrofit endpoint that posts an organization's permissions data to the user service and returns
 * only the HTTP response.
 */
package api

import app.permissions2.PermissionsData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Endpoints of the user service.
 *
 */
interface UserService {

    /**
     * Both placeholders fill from one organizationId, so 42 gives User/UpsertUser/json/42/42.
     */
    @POST("User/UpsertUser/json/{org}/{org}")
    suspend fun upsertUser(
        @Header("Authorization") authToken: String?,
        @Path("org") organizationId: Long,
        @Body permissionsData: PermissionsData,
    ): Response<Unit>

}
