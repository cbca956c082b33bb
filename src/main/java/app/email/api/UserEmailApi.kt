/*
 * Declares a single Retrofit suspend call that posts a user email as a form-encoded string body.
 */
package app.email.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * API для работы с пользовательскими email-сообщениями
 * Endpoint используется для отправки email
 */
interface UserEmailApi {
    /**
     * The one org value fills both {org} segments, so org 42 yields user/SendUserEmail/json/42/42.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("user/SendUserEmail/json/{org}/{org}")
    suspend fun sendUserEmail(
        @Header("Authorization") authorization: String,
        @Path("org") org: Long,
        @Query("m_userId") userId: Long,
        @Body body: String
    ): Response<Unit>
}
