/*
 * Retrofit GET returning UserQuota; the caller supplies the Authorization header, and org fills
 * both {org} placeholders.
 */
package app.quota

import app.quota.model.UserQuota
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

interface QuotaApi {

    @GET("Quota/QueryUserQuota/json/{org}/{org}")
    suspend fun getUserQuota(
        @Header("Authorization") authorization: String,
        @Path("org") org: Long,
    ): UserQuota
}
