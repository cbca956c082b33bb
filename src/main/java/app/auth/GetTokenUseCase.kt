package app.auth

import app.auth.repository.AuthenticationRepository
import app.result.OperationResult

class GetTokenUseCase(private val authenticationRepository: AuthenticationRepository) {

    /**
     * Returns the repository's token unchanged, wrapped in an OperationResult.
     */
    fun getToken(): OperationResult<String> {
        return authenticationRepository.getToken()
    }
}
