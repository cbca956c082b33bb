/*
 * Resolves identities by copying the request context's SDK_SERVICE_NAME value into
 * AuthSchemeParameters.operationName and passing those parameters to
 * AuthIdentityResolver.resolveIdentity.
 */
package auth

import attributes.getOrNull
import core.Identity
import operation.GetMessageUseCase
import operation.IdentityProvider
import options.ServiceNameProvider
import transport.AuthRequest

/**
 * Returns resolved identities for the operation of a request.
 */
internal object OperationIdentityProvider : IdentityProvider {
    override suspend fun resolve(request: GetMessageUseCase<AuthRequest>): List<Identity> {
        val params = AuthSchemeParameters.Builder().apply {
            operationName = request.context.getOrNull(ServiceNameProvider.SDK_SERVICE_NAME)
        }.build()
        return AuthIdentityResolver.resolveIdentity(params)
    }
}
