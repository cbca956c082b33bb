/*
 * Retrofit endpoint that fetches SupportedVersions for an organization. It puts the org id into
 * both path segments and sends the Authorization header as given.
 */
package app.supportedversions

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import version.SupportedVersions

interface SupportedVersionsApi {

    @GET("MobileApp/SupportedVersions/json/{org}/{org}")
    suspend fun getSupportedVersions(
        @Header("Authorization")
        authorization: String,
        @Path("org")
        org: Long,
    ): SupportedVersions
}
