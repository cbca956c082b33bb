/*
 * Holds a value behind the object's lock and calls onChange with the old and new value on every
 * write, including a write of an equal value.
 */
package com.calvelia.nfresponder.apis.utils.threading

import kotlin.properties.Delegates

class SupervisedAtomic<T>(initial: T, var onChange: (T, T) -> Unit) {
    @Synchronized
    fun compareAndSet(required: T, to: T): Boolean {
        // The comparison uses equals, and onChange runs while the lock is held.
        return if (data == required) {
            data = to;
            true;
        } else false;
    }

    @Synchronized
    fun get(): T = data;

    @Synchronized
    fun set(state: T) { data = state }

    private var data: T by Delegates.observable(initial) { prop, old, new -> onChange(old, new); }
}
