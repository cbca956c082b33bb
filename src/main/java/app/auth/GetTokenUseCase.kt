/*
 * Reads the current token from the authentication repository and returns its result unchanged.
 */
package app.auth

import app.auth.repository.AuthenticationRepository
import result.OperationResult

internal class GetTokenUseCase(private val authenticationRepository: AuthenticationRepository) {

    fun getToken(): OperationResult<String> {
        return authenticationRepository.getToken()
    }
}
