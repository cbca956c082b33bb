/*
 * A Koin parameter holder seeded from an optional lambda, which is invoked once at construction.
 * It answers SavedStateHandle lookups from the creation extras instead of from its value list.
 */
package viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.createSavedStateHandle
import kotlin.reflect.KClass
import androidx.lifecycle.viewmodel.CreationExtras
import org.koin.core.parameter.ParametersHolder

class ViewModelParameters(
    initialValues: (() -> ParametersHolder)? = null,
    private val extras: CreationExtras,
) : ParametersHolder(initialValues?.invoke()?.values?.toMutableList() ?: ArrayList()) {
    override fun <T> elementAt(
        index: Int,
        clazz: KClass<*>,
    ): T =
        when (clazz) {
            // Other types fall back to the supplied values at the given index.
            SavedStateHandle::class -> extras.createSavedStateHandle() as T
            else -> super.elementAt(index, clazz)
        }

    override fun <T> getOrNull(clazz: KClass<*>): T? =
        when (clazz) {
            SavedStateHandle::class -> extras.createSavedStateHandle() as T
            else -> super.getOrNull(clazz)
        }
}
