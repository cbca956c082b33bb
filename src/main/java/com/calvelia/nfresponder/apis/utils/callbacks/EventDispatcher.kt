/*
 * Weak register whose call passes an event to every live callee under eventName through the
 * subclass's callItem, returning how many were called.
 */
package com.calvelia.nfresponder.apis.utils.callbacks

abstract class EventDispatcher<T> : WeakRegister<T>(false)
{
    protected abstract fun callItem(item : T, eventName : String, vararg parameters : Any)

    fun  call(eventName: String, vararg parameters: Any): Int {
        val callees = getCallees(eventName)

        callees.forEach { callItem(it, eventName, *parameters) }

        return callees.size
    }
}
