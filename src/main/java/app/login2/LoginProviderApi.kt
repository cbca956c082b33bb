/*
 * Retrofit GET that looks up the login provider for a user name; Response gives the status and a
 * body that may be null.
 */
package app.login2

import app.login.LoginProviderResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface LoginProviderApi {
    @GET("account/GetLoginProvider/json/-1/-1")
    suspend fun getLoginProvider(@Query("UserName") userName: String): Response<LoginProviderResponse?>
}
