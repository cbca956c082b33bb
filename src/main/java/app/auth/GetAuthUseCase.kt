package app.auth

import app.auth.repository.AuthenticationRepository
import result.OperationResult
import com.zoho.livechat.android.modules.jwt.domain.entities.SalesIQAuth

internal class GetAuthUseCase(private val authenticationRepository: AuthenticationRepository) {

    /**
     * Returns the stored SalesIQAuth from the repository, wrapped in OperationResult.
     */
    fun getSalesIqAuth(): OperationResult<SalesIQAuth> {
        return authenticationRepository.getSalesIqAuth()
    }

}
