/*
 * Counts how often each element was added, safely across threads. Each element maps to an
 * AtomicInteger, which is created on its first add and incremented on each later add.
 */
package app.concurrent

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ConcurrentMultiset<T : Any> {

    private val counts = ConcurrentHashMap<T, AtomicInteger>()

    constructor()

    constructor(collection: Collection<T>) {
        addAll(collection)
    }

    private fun newCounter(): AtomicInteger {
        return AtomicInteger()
    }

    fun add(element: T) {
        // Once a counter is installed, all adds of that element increment that one AtomicInteger.
        // Nothing here ever decrements a count.
        counts.getOrPut(element) { newCounter() }.incrementAndGet()
    }

    fun addAll(collection: Collection<T>) {
        for (element in collection) {
            add(element)
        }
    }

}
