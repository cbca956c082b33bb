/*
 * Keeps, for each string key, a list of callbacks held through weak references, so registering a
 * callback does not keep it alive. register drops cleared entries and any equal entry under the
 * key before adding, getCallees copies out the live callbacks, and unregister removes matches by
 * equals. With oneEntryForOneClass true, a new item replaces any existing item of the same class
 * under that key. Methods that touch the lists are synchronized on the instance, but clear is not.
 */
package com.calvelia.nfresponder.apis.utils.callbacks

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * A class that keeps all items as weak
 */

abstract class WeakRegister<T>(private val oneEntryForOneClass: Boolean = false) {
    private var store = ConcurrentHashMap<String, ArrayList<WeakItem<T>>>()

    /**
     * De duplicates by equals.
     */

    private class WeakItem<DT>(item: DT, private val oneEntryPerClass: Boolean) {
            private val reference: WeakReference<DT> = WeakReference(item)
            fun getItem(): DT? {
                return reference.get()
            }

            override fun equals(other: Any?): Boolean {
                val returnValue: Boolean
                returnValue = if (other !is WeakItem<*>) {
                    false
                } else {
                    val ourItem = getItem()
                    val theirItem = other.getItem()
                    // Two entries whose references are both cleared count as equal (null ===
                    // null), and with oneEntryPerClass two different instances of one class also
                    // count as equal.
                    this === other || ourItem === theirItem || oneEntryPerClass && theirItem?.javaClass?.name == ourItem?.javaClass?.name
                }

                return returnValue
            }

            override fun hashCode(): Int {
                val item = getItem()
                return item?.hashCode() ?: 0
            }
        }

    @Synchronized
    private fun sanitise(key: String) {
        // Only the key being registered is cleaned, so cleared references under other keys stay
        // until those keys are registered again.
        if (store.containsKey(key)) {
            val iterable = store[key]
            iterable?.removeAll { it.getItem() == null }
        }
    }

    @Synchronized
    protected fun getCallees(key: String): List<T> {
        // Returns a new list of strong references, which keeps the callees alive while the caller
        // uses them and leaves the stored list free to change.
        val list = ArrayList<T>()

        val weakItems = store[key]

        if (weakItems != null) {
            for (item in weakItems) {
                val returnValue = item.getItem()
                if (returnValue != null) {
                    list.add(returnValue)
                }
            }
        }

        return list
    }

    @Synchronized
    fun register(eventName: String,
                 callbackObject: T) {
        sanitise(eventName)

        // putIfAbsent returns null when the key was new, and then the empty list just stored is
        // read back.
        var potentialCallbacks: ArrayList<WeakItem<T>>? = store.putIfAbsent(eventName, ArrayList())

        potentialCallbacks = if (potentialCallbacks == null) {
            store[eventName] ?: ArrayList()
        } else {
            potentialCallbacks
        }

        val weakItem = WeakItem(callbackObject, oneEntryForOneClass)

        // Removing before adding means registering an object again moves it to the end instead of
        // duplicating it: [a, b] plus a gives [b, a].
        potentialCallbacks.removeAll { it == weakItem }
        potentialCallbacks.add(weakItem)
    }

    @Synchronized
    fun unregister(eventName: String,
                   callbackObject: T?) {
        val callbackObject2 = callbackObject ?: return

        val currentCallbacks = store[eventName]

        // Matches with the callback's equals, while register matches by identity or class; a null
        // callback is ignored.
        currentCallbacks?.removeAll{ it.getItem() == callbackObject2 }
    }

    /**
     * Drops every key and its list at once.
     */
    fun clear() {
        store.clear()
    }


    companion object {
        private const val LOG_TAG = "WeakRegister"

        @JvmStatic
        fun clearRegister(register: WeakRegister<*>?) {
            if (register != null) {
                register.clear()
            }
        }
    }
}
