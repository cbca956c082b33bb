package viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.createSavedStateHandle
import kotlin.reflect.KClass

/**
 * Answers SavedStateHandle requests from the creation extras and passes every other type to the
 * superclass. With no initialValues, or a null result, it starts from an empty list.
 */
class ViewModelParameters(
    initialValues: (() -> a70.a_2)? = null,
    private val extras: v5.a_2,
) : a70.a_2(initialValues?.invoke()?.e()?.toMutableList() ?: ArrayList()) {
    override fun <T> a(
        index: Int,
        clazz: KClass<*>,
    ): T =
        when (clazz) {
            // Each request builds a new handle from the extras.
            SavedStateHandle::class -> extras.createSavedStateHandle() as T
            else -> super.a(index, clazz)
        }

    override fun <T> d(clazz: KClass<*>): T =
        when (clazz) {
            SavedStateHandle::class -> extras.createSavedStateHandle() as T
            else -> super.d(clazz)
        }
}
