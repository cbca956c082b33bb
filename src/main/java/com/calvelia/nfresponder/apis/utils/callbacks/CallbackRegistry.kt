/*
 * Process-wide singleton, created lazily on first use, that maps names to shared WeakRegister
 * instances. getOrCreate builds a register by reflection from the given class.
 */
package com.calvelia.nfresponder.apis.utils.callbacks

import java.util.concurrent.ConcurrentHashMap

class CallbackRegistry private constructor() {

    companion object {
        private fun createInstance(): CallbackRegistry =
            CallbackRegistry()

        private fun fetchInstance(): CallbackRegistry =
            lazyInstance.value

        fun getInstance(): CallbackRegistry =
            fetchInstance()

        @Synchronized
        fun clearAll() {
            fetchInstance().getRegisters().clear()
        }

        /**
         * Kotlin's lazy is synchronized by default, so concurrent first calls still get one
         * instance.
         */
        private val lazyInstance = lazy { createInstance() }
    }

    private val registers = ConcurrentHashMap<String, WeakRegister<*>>()

    private fun getRegisters() : ConcurrentHashMap<String, WeakRegister<*>> =
        registers

    /**
     * Gets and creates a given Register.  This is Atomic in the compare and swap sense and not
     * in the synchronized sense.
     */

    @Suppress("UNCHECKED_CAST")
    fun <T> getOrCreate(registerName: String,
                               registerClass: Class<out WeakRegister<T>>): WeakRegister<T> {
        try {
            // putIfAbsent keeps the first register stored under a name, but a new instance is
            // built on every call and is thrown away if the name is taken, and construction errors
            // are swallowed.
            registers.putIfAbsent(registerName, (registerClass.newInstance()))
        } catch (ignored: Exception) {
        }

        // Throws ClassCastException if the name holds another class, or NullPointerException if
        // nothing could be stored.
        return registerClass.cast(registers[registerName])!!
    }
}
