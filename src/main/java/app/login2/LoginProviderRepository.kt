/*
 * Fetches a user's login provider, wrapped in the project's Result2 type.
 */
package app.login2

import app.login.LoginProviderResponse
import com.calvelia.nfresponder.apis.utils.network.Result2

interface LoginProviderRepository {
    suspend fun fetchLoginProvider(userName: String): Result2<LoginProviderResponse>
}
