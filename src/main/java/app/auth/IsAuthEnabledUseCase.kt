/*
 * Asks the authentication repository whether auth is enabled and returns its result unchanged.
 */
package app.auth

import app.auth.repository.AuthenticationRepository
import result.OperationResult

internal class IsAuthEnabledUseCase(private val authenticationRepository: AuthenticationRepository) {
    fun isAuthEnabled(): OperationResult<Boolean> {
        return authenticationRepository.isAuthEnabled()
    }
}
