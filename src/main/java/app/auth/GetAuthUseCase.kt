package app.auth

import app.auth.repository.AuthenticationRepository
import result.OperationResult
import com.zoho.livechat.android.modules.jwt.domain.entities.a_2

internal class GetAuthUseCase(private val authenticationRepository: AuthenticationRepository) {

    /**
     * Returns the stored a_2 from the repository, wrapped in OperationResult.
     */
    fun getSalesIqAuth(): OperationResult<a_2> {
        return authenticationRepository.getSalesIqAuth()
    }

}
