package app.auth

import app.auth.repository.AuthenticationRepository
import result.OperationResult
import com.zoho.livechat.android.modules.jwt.domain.entities.AuthenticationType
import com.zoho.livechat.android.modules.jwt.domain.entities.a_2

internal class AuthenticateUseCase(private val authenticationRepository: AuthenticationRepository) {

    /**
     * Passes both arguments to the repository unchanged and returns its result.
     */
    suspend fun authenticate(salesIQAuth: a_2, authenticationType: AuthenticationType): OperationResult<Unit> {
        return authenticationRepository.authenticate(salesIQAuth, authenticationType)
    }

}
