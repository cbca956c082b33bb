package app.auth

import app.auth.repository.AuthenticationRepository
import result.OperationResult
import com.zoho.livechat.android.modules.jwt.domain.entities.a_2

internal class SaveAuthUseCase(private val authenticationRepository: AuthenticationRepository) {

    /**
     * Stores the given a_2 through the repository; unlike authenticate, it doesn't suspend.
     */
    fun saveAuth(salesIQAuth: a_2): OperationResult<Unit> {
        return authenticationRepository.saveAuth(salesIQAuth)
    }
}
