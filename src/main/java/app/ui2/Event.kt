/*
 * Wraps a value so it is handed out once: the first getContentIfNotHandled call claims it
 * atomically and later calls get null, while peekContent always returns it.
 */
package app.ui2

import java.util.concurrent.atomic.AtomicBoolean

class Event<out T>(private val content: T) {

    private val hasBeenHandled = AtomicBoolean(false)

    fun getContentIfNotHandled(): T? = if (hasBeenHandled.compareAndSet(false, true)) content else null

    fun peekContent(): T = content
}

inline fun <T> Event<T>.consumeEvent(block: (T) -> Unit) = getContentIfNotHandled()?.also(block)

fun <T> T.asEvent() = Event(this)
