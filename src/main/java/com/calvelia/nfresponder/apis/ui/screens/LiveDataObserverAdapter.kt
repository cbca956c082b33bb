package com.calvelia.nfresponder.apis.ui.screens

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class LiveDataObserverAdapter<T>(private val function: (T)->Unit): Observer<T>, FunctionAdapter{
    override fun onChanged(t: T) {function(t)}
    override val functionDelegate: Function<*>
        get() = function
    /**
     * Equality goes by the wrapped function, so two wrappers of the same lambda match; hashCode
     * follows it.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}
