package app.auth.repository

import com.zoho.livechat.android.modules.jwt.domain.entities.AuthenticationType
import com.zoho.livechat.android.modules.jwt.domain.entities.SalesIQAuth
import result.OperationResult

/**
 * Keeps the chat user's authentication (SalesIQAuth) and its session; every call reports its outcome as
 * an [OperationResult].
 */
internal interface AuthenticationRepository {

    suspend fun authenticate(salesIQAuth: SalesIQAuth, authenticationType: AuthenticationType): OperationResult<Unit>

    fun getSalesIqAuth(): OperationResult<SalesIQAuth>

    fun saveAuth(salesIQAuth: SalesIQAuth): OperationResult<Unit>

    fun getToken(): OperationResult<String>

    fun isAuthEnabled(): OperationResult<Boolean>

    fun isAuthenticated(): OperationResult<Boolean>

    fun isSessionValid(): OperationResult<Boolean>

    suspend fun refresh(): OperationResult<Unit>
}
