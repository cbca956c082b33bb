package timers

import android.os.Handler
import android.os.Looper
import java.util.Collections
import java.util.Timer
import java.util.TimerTask

/**
 * A [Timer] whose scheduled tasks can be cancelled without giving up the timer: after [cancelScheduled]
 * (or [cancelAll]) new tasks can be scheduled on it again. [cancel] (or [cancelTimer]) also stops the
 * background thread; a later [schedule] starts a new one.
 */
open class CancellableTimer(private val name: String = "CancellableTimer") {
    private var timer: Timer? = null
    /** Each task with the time it is next due; a repeating task is due until it is cancelled. */
    private val tasks: MutableMap<TimerTask, Long> = Collections.synchronizedMap(HashMap())

    @Synchronized
    private fun timer(): Timer = timer ?: Timer(name, true).also { timer = it }

    /** Runs [task] once after [delayMs]. */
    fun schedule(task: TimerTask, delayMs: Long) {
        val now = System.currentTimeMillis()
        synchronized(tasks) { tasks.values.removeAll { it < now } } // one-shot tasks already run
        tasks[task] = now + delayMs
        timer().schedule(task, delayMs)
    }

    /** Runs [task] after [delayMs], then every [periodMs]. */
    fun schedule(task: TimerTask, delayMs: Long, periodMs: Long) {
        tasks[task] = Long.MAX_VALUE
        timer().schedule(task, delayMs, periodMs)
    }

    /** Runs [action] on the main thread after [delayMs], then every [periodMs] (its callers set LiveData and views). */
    fun schedule(action: () -> Unit, delayMs: Long, periodMs: Long) {
        val main = Handler(Looper.getMainLooper())
        schedule(object : TimerTask() {
            override fun run() {
                main.post(action)
            }
        }, delayMs, periodMs)
    }

    /** Whether a task is still waiting to run (a repeating one until it is cancelled). */
    fun isActive(): Boolean {
        val now = System.currentTimeMillis()
        return synchronized(tasks) { tasks.values.any { it > now } }
    }

    /** Cancels every scheduled task; the timer stays usable. */
    fun cancelScheduled() {
        val pending = synchronized(tasks) { tasks.keys.toList().also { tasks.clear() } }
        pending.forEach { it.cancel() }
        purge()
    }

    fun cancelAll() = cancelScheduled()

    fun cancelPending() = cancelScheduled()

    /** Removes cancelled tasks from the timer's queue. */
    @Synchronized
    fun purge() {
        timer?.purge()
    }

    /** Cancels every task and stops the timer's thread. */
    fun cancel() {
        cancelScheduled()
        synchronized(this) {
            timer?.cancel()
            timer = null
        }
    }

    fun cancelTimer() = cancel()

    fun close() = cancel()
}

/** A timer named for its thread, so it can be told apart in thread dumps. */
class NamedTimer(name: String) : CancellableTimer(name) {
    /** Stops the timer and every task on it. */
    fun shutdown() = cancel()
}
