/*
 * Queue helpers: one drops head elements until the size is at most toSize, and the other polls
 * each element into a handler until poll returns null.
 */
package app.concurrent

import java.util.concurrent.ConcurrentLinkedQueue

fun <T> ConcurrentLinkedQueue<T>.trimTo(toSize: Int) {
    while (size > toSize) {
        poll()
    }
}

fun <T> ConcurrentLinkedQueue<T>.drain(handler: (T)->Unit) {
    while (true) {
        val item = poll()?:break
        handler(item)
    }
}
