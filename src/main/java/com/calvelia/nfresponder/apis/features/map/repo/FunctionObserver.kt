/*
 * Wraps a nullable Boolean callback as a LiveData Observer, so a plain lambda can be registered.
 */
package com.calvelia.nfresponder.apis.features.map.repo

import androidx.lifecycle.Observer

internal class FunctionObserver(private val function: (Boolean?) -> Unit): Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        function.invoke(value)
    }

    override fun equals(other: Any?): Boolean {
        // Two wrappers are equal when their lambdas are equal, usually only when it is the same
        // instance.
        return other is FunctionObserver && this.function == other.function
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }
}
