package concurrent

import java.util.Queue

/** Takes the items out of the queue one by one, oldest first, handing each to [action]. */
inline fun <T> Queue<T>.drain(action: (T) -> Unit) {
    while (true) {
        val item = poll() ?: return
        action(item)
    }
}

@JvmName("drainQueue")
inline fun <T> drain(queue: Queue<T>, action: (T) -> Unit) = queue.drain(action)

/** Drops the oldest items until at most [maxSize] remain. */
fun <T> trimTo(queue: Queue<T>, maxSize: Int) {
    while (queue.size > maxSize) {
        queue.poll() ?: return
    }
}

/** Whether the collection holds [item]; false when there is no collection. */
fun <T> Collection<T>?.containsItem(item: T): Boolean = this?.contains(item) == true
