/*
 * Suspends while the authentication repository refreshes authentication, then returns its result
 * without changes.
 */
package app.auth

import app.auth.repository.AuthenticationRepository
import result.OperationResult

internal class RefreshAuthUseCase(private val authenticationRepository: AuthenticationRepository) {

    suspend fun refresh(): OperationResult<Unit> {
        return authenticationRepository.refresh()
    }
}
