package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

/**
 * Always resolves viewModelClass from scope, whatever modelClass the provider asks for.
 */
class ViewModelFactory(
    private val viewModelClass: KClass<out ViewModel>,
    private val scope: d70.b_2,
    private val qualifier: b70.a_2? = null,
    private val params: (() -> a70.a_2)? = null,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(
        modelClass: KClass<T>,
        extras: v5.a_2,
    ): T {
        val parameters = ViewModelParameters(initialValues = params, extras = extras)
        // Unchecked cast: a type mismatch shows up as ClassCastException at the caller.
        return scope.o(viewModelClass, qualifier, parameters) as T
    }
}
