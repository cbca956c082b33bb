/*
 * Returns the existing value for a key, or creates one; if another thread inserts first,
 * putIfAbsent's value is returned and the created one is dropped.
 */
package app.concurrent

import java.util.concurrent.ConcurrentHashMap

fun <K: Any, V: Any> ConcurrentHashMap<K, V>.getOrPut(k: K, create: () -> V): V {
    var value = get(k)
    if (value == null) {
        value = create()
        val prev = putIfAbsent(k, value)
        if (prev != null) {
            value = prev
        }
    }
    return value
}
