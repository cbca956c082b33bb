/*
 * Lets Android's ViewModelProvider create view models through a Koin scope. create resolves the
 * configured viewModelClass, not the requested modelClass, with the optional qualifier. It wraps
 * the caller's parameters and the creation extras in ViewModelParameters so that a
 * SavedStateHandle can be injected.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass
import androidx.lifecycle.viewmodel.CreationExtras
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class ViewModelFactory(
    private val viewModelClass: KClass<out ViewModel>,
    private val scope: Scope,
    private val qualifier: Qualifier? = null,
    private val params: (() -> ParametersHolder)? = null,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(
        modelClass: KClass<T>,
        extras: CreationExtras,
    ): T {
        // The params lambda, if given, is invoked here on each create call, inside the
        // ViewModelParameters constructor.
        val parameters = ViewModelParameters(initialValues = params, extras = extras)
        return scope.getWithParameters<Any>(viewModelClass, qualifier, parameters) as T
    }
}
