/*
 * Asks the authentication repository whether the session is valid, passing its result through
 * unchanged.
 */
package app.auth

import app.auth.repository.AuthenticationRepository
import result.OperationResult

internal class IsSessionValidUseCase(private val authenticationRepository: AuthenticationRepository) {
    fun isSessionValid(): OperationResult<Boolean> {
        return authenticationRepository.isSessionValid()
    }
}
