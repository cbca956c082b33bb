/*
 * Supplies the factory that the activity's lazy delegate calls to fetch a
 * PermissionProfileResolver from Koin. Invoking it picks a scope from the given component and asks
 * that scope for the resolver, forwarding the optional qualifier and parameter supplier unchanged.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.calvelia.nfresponder.apis.features.bootstrap.screens

import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class PermissionResolverProvider(
    private val koinComponent: KoinComponent, val qualifier: Qualifier?, val parameters: (() -> ParametersHolder)?
): () -> PermissionProfileResolver{
    override fun invoke() : PermissionProfileResolver {
        // Uses the component's own scope when it implements KoinScopeComponent; otherwise uses the scope
        // obtained through getKoin().
        val scope = if (koinComponent is KoinScopeComponent) {
            koinComponent.scope
        } else {
            koinComponent.getKoin().scopeRegistry.rootScope
        }
        // Each invocation performs a fresh lookup; keeping the result is left to the caller's lazy
        // delegate.
        return scope.get(PermissionProfileResolver::class, qualifier, parameters)
    }

}
