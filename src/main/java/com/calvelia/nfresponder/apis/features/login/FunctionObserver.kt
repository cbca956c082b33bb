/*
 * Adapts a Kotlin lambda to an androidx Observer, passing each value to it and basing equality and
 * hashing on the lambda, so wrappers of one lambda compare equal.
 */
package com.calvelia.nfresponder.apis.features.login

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

private class FunctionObserver<T> : Observer<T>, FunctionAdapter {
    private val function: (T) -> Unit

    constructor(function: (T) -> Unit) {
        this.function = function
    }

    override fun getFunctionDelegate(): Function<*> =
        function

    override fun onChanged(value: T) {
        function.invoke(value)
    }

    /**
     * Matches any Observer that is also a FunctionAdapter with an equal delegate, not only
     * instances of this class.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter && this.getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return this.getFunctionDelegate().hashCode()
    }
}
