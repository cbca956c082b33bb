package com.calvelia.nfresponder.apis.features.bootstrap.screens

import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver

internal class PermissionResolverProvider(
    private val koinComponent: s60.a_2, val qualifier: b70.a_2?, val parameters: (() -> Any)?
): () -> PermissionProfileResolver{
    override fun invoke() : PermissionProfileResolver {
        // Uses the component's own scope when it implements s60.b_2; otherwise uses the scope
        // obtained through getKoin().
        val scope = if (koinComponent is s60.b_2) {
            (koinComponent as s60.b_2).scope
        } else {
            val ownerRef = koinComponent.getKoin().f().d()
            ownerRef
        }
        return scope.f(PermissionProfileResolver::class, qualifier, parameters)
    }

}
