/*
 * Retrofit endpoint that posts an update request and returns the server's reply.
 */
package firebase.userupdates

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface UserUpdateApi {

    /**
     * Both {org} placeholders are filled from the one org argument.
     */
    @POST("User/UpsertUser/json/{org}/{org}")
    suspend fun updateUser(
        @Header("Authorization") authorization: String,
        @Path("org") org: Long,
        @Body userUpdateRequest: UserUpdateRequest
    ): UserUpdateResponse

}
