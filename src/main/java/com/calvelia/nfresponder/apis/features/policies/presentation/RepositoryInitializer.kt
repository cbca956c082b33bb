/*
 * Resolves the `FullPolicyStore` from Koin. Because the class is a function type, it can be passed
 * directly as the initializer of a `lazy` delegate. The opt-in is needed because reading the root
 * scope goes through Koin's internal scope registry.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.calvelia.nfresponder.apis.features.policies.presentation

import app.policy2.FullPolicyStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class RepositoryInitializer(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> FullPolicyStore {

    override fun invoke(): FullPolicyStore {
        // A scoped component resolves from its own scope, any other from the root scope
        val scope = when (koinComponent) {
            is KoinScopeComponent -> koinComponent.scope
            else -> koinComponent.getKoin().scopeRegistry.rootScope
        }

        // The stored qualifier and parameters are passed through unchanged. A null qualifier
        // selects the unqualified `FullPolicyStore` definition.
        return scope.get(
            FullPolicyStore::class,
            qualifier,
            parameters
        )
    }

}
