package app.auth.repository

import com.zoho.livechat.android.modules.jwt.domain.entities.AuthenticationType
import com.zoho.livechat.android.modules.jwt.domain.entities.a_2
import result.OperationResult

/**
 * Keeps the chat user's authentication (a_2) and its session; every call reports its outcome as
 * an [OperationResult].
 */
internal interface AuthenticationRepository {

    suspend fun authenticate(salesIQAuth: a_2, authenticationType: AuthenticationType): OperationResult<Unit>

    fun getSalesIqAuth(): OperationResult<a_2>

    fun saveAuth(salesIQAuth: a_2): OperationResult<Unit>

    fun getToken(): OperationResult<String>

    fun isAuthEnabled(): OperationResult<Boolean>

    fun isAuthenticated(): OperationResult<Boolean>

    fun isSessionValid(): OperationResult<Boolean>

    suspend fun refresh(): OperationResult<Unit>
}
