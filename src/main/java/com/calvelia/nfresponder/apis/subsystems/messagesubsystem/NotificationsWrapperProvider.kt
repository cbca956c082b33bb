/*
 * Resolves a NotificationsWrapper from Koin each time it is invoked. A component that is a
 * KoinScopeComponent is served from its own scope, and any other component from the Koin root
 * scope. The qualifier and parameters are passed through unchanged. The file-level opt-in covers
 * the internal registry access that reaches the root scope.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.calvelia.nfresponder.apis.subsystems.messagesubsystem

import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class NotificationsWrapperProvider(private val component: KoinComponent,
                                   private val qualifier: Qualifier?,
                                   private val parameters: ParametersDefinition?) :
    Function0<NotificationsWrapper> {

    override fun invoke(): NotificationsWrapper {
        val scope = if (component is KoinScopeComponent)
            component.scope
        else
            component.getKoin().scopeRegistry.rootScope

        return scope.get(NotificationsWrapper::class, qualifier, parameters)
    }
}
