/*
 * Asks the authentication repository whether the user is authenticated, passing its result through
 * unchanged.
 */
package app.auth

import app.auth.repository.AuthenticationRepository
import result.OperationResult

internal class IsAuthenticatedUseCase(private val authenticationRepository: AuthenticationRepository) {
    fun isAuthenticated(): OperationResult<Boolean> {
        return authenticationRepository.isAuthenticated()
    }
}
