/*
 * Forwards an authentication request with the given auth and type to the authentication
 * repository, suspending while it works, and returns its result unchanged.
 */
package app.auth

import app.auth.repository.AuthenticationRepository
import result.OperationResult
import com.zoho.livechat.android.modules.jwt.domain.entities.AuthenticationType
import com.zoho.livechat.android.modules.jwt.domain.entities.SalesIQAuth

internal class AuthenticateUseCase(private val authenticationRepository: AuthenticationRepository) {

    suspend fun authenticate(salesIQAuth: SalesIQAuth, authenticationType: AuthenticationType): OperationResult<Unit> {
        return authenticationRepository.authenticate(salesIQAuth, authenticationType)
    }

}
