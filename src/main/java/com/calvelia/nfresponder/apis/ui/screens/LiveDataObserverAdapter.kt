/*
 * Wraps a lambda as a LiveData Observer, with equality and hash taken from the wrapped function,
 * so two adapters around the same lambda compare equal.
 */
package com.calvelia.nfresponder.apis.ui.screens

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class LiveDataObserverAdapter<T>(private val function: (T)->Unit): Observer<T>, FunctionAdapter{
    override fun onChanged(t: T) {function(t)}
    override fun getFunctionDelegate(): Function<*> =
        function
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
