package app.auth

import app.auth.repository.AuthenticationRepository
import result.OperationResult
import com.zoho.livechat.android.modules.jwt.domain.entities.SalesIQAuth

internal class SaveAuthUseCase(private val authenticationRepository: AuthenticationRepository) {

    /**
     * Stores the given SalesIQAuth through the repository; unlike authenticate, it doesn't suspend.
     */
    fun saveAuth(salesIQAuth: SalesIQAuth): OperationResult<Unit> {
        return authenticationRepository.saveAuth(salesIQAuth)
    }
}
