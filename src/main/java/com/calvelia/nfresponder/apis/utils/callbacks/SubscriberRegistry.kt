package com.calvelia.nfresponder.apis.utils.callbacks

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Registry of subscribers, each stored under a generated identifier
 */

abstract class SubscriberRegistry<T> {
    //////////////////////////////////////////////////////////////////////////////////
    // Fields
    //////////////////////////////////////////////////////////////////////////////////

    private fun getSubscribers() : ConcurrentHashMap<String, T> =
        subscribers

    private fun getIdCounter() : AtomicInteger =
        idCounter

    // Subscriber backing fields
    private val subscribers = ConcurrentHashMap<String, T>()
    /**
     * Never reset, not even by clearAll, so an id such as "SUBSCRIBER#1" is not reused for a new
     * subscriber.
     */
    private val idCounter = AtomicInteger(0)

    private fun nextId(): String {
        val nextId = getIdCounter().incrementAndGet()

        return "SUBSCRIBER#$nextId"
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Methods
    //////////////////////////////////////////////////////////////////////////////////

    /**
     * Remove all subscribers
     */

    fun clearAll() {
        getSubscribers().clear()
    }

    /**
     * Returns all current subscribers
     */

    protected open fun getCallbacks() : List<T> {
        // Returns a copy in map order, not subscription order. References here are strong, unlike
        // WeakRegister.
        val raw = getSubscribers().entries.map { it.value }.filterNotNull()

        return raw
    }

    fun isEmpty() : Boolean =
        getSubscribers().isEmpty()

    /**
     * Subscribe a listener
     * @param listener The listener to call
     * @return The identifier to unsubscribe with
     */

    fun subscribe(listener: T): String {
        val subscriptionId = nextId()

        // ConcurrentHashMap rejects null values, so a null listener throws here.
        getSubscribers()[subscriptionId] = listener

        return subscriptionId
    }

    /**
     * Unsubscribe from this publisher
     *
     * @param identifier Unique keys obtained from subscribe
     */

    fun unsubscribe(identifier: String?) {
        // Null or unknown identifiers are ignored.
        getSubscribers().remove(identifier ?: return)
    }
}
