package com.calvelia.nfresponder.apis.utils.threading

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds main-thread jobs until it is resolved; from then on jobs run on the main thread at once.
 * clear() returns it to the unresolved state and drops jobs still waiting.
 */
class SimpleMainPromise {

    private val resolved = AtomicBoolean(false)
    private val pending = ConcurrentLinkedQueue<Runnable>()

    val isResolved: Boolean get() = resolved.get()

    fun runMain(job: Runnable) {
        if (resolved.get()) {
            JobManager.runMain(job)
        } else {
            pending.add(job)
            // resolve may have run between the check and the add
            if (resolved.get()) drain()
        }
    }

    fun resolve() {
        if (resolved.compareAndSet(false, true)) drain()
    }

    fun clear() {
        resolved.set(false)
        pending.clear()
    }

    private fun drain() {
        var job = pending.poll()
        while (job != null) {
            JobManager.runMain(job)
            job = pending.poll()
        }
    }
}
