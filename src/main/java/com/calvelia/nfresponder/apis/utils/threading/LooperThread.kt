/*
 * Starts its own thread in the constructor, prepares an Android Looper and Handler on it, and runs
 * posted lambdas there one at a time. Jobs posted before the Handler exists wait in a queue that
 * is drained inside the setup lock right after the Handler is created. Shutdown posts a job that
 * quits the looper and throws a private exception, which moves state from LOOPING through
 * SHUTTING_DOWN to DEAD. Once shutting down, post returns null.
 */
package com.calvelia.nfresponder.apis.utils.threading

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * LooperThread wraps a Thread instance, allowing you to run lambdas on it.
 * Acts as a single-thread ExecutorService, running Tasks sequentially.
 */
class LooperThread {
    enum class State {
        INITIALISING,
        LOOPING,
        SHUTTING_DOWN,
        DEAD
    }

    private class Exit : RuntimeException()

    /**
     * Ordinary exceptions are swallowed so the looper keeps running, while Exit is rethrown so it
     * can escape Looper.loop and end the thread.
     */
    private val wrap: ((() -> Unit)) -> (() -> Unit) = {
        task ->
        {
            try {
                task()
            } catch (exit: Exit) {
                throw exit
            } catch (exception: Exception) {
                // failures of a posted job are ignored
            }
        }
    }

    private inner class RunnableWrapper : Runnable {

        override fun run() {
            Looper.prepare()
            val looperThread = this@LooperThread
            //setup for looping - Looper must be created before the Handler
            synchronized(looperThread) {
                looperThread.looper = Looper.myLooper()
                looperThread.handler = Handler()
                state = State.LOOPING
                try {
                    looperThread.handleImmediateRunnables(earlyBirds)
                } catch (e: Exit) {
                    state = State.SHUTTING_DOWN
                }
            }
            //loop untill a shutdown is initiated
            if (state == State.LOOPING) {
                try {
                    Looper.loop()
                } catch (e: Exit) {
                    state = State.SHUTTING_DOWN
                }
            }
            // Reached once loop returns after quit or is unwound by Exit; state becomes DEAD only
            // here.
            looperThread.cleanup()
            looperThread.handler = null
            looperThread.state = State.DEAD
        }
    }

    var state = State.INITIALISING
        private set
    private val thread: Thread
    private val runnableWrapper: RunnableWrapper
    private var handler: Handler? = null
    private var looper: Looper? = null

    /**
     * Holds jobs offered while handler is still null; they are drained once on the looper thread
     * during setup.
     */
    private val earlyBirds = ConcurrentLinkedQueue<() -> Unit>()

    init {
        this.runnableWrapper = RunnableWrapper()
        thread = Thread(runnableWrapper)
        thread.start()
    }

    fun setName(name: String): LooperThread {
        if (isValid(this)) {
            thread.name = name
        }
        return this
    }

    fun shutdown(): LooperThread? = Companion.shutdown(this)

    private fun handleImmediateRunnables(immediateRunnables: ConcurrentLinkedQueue<() -> Unit>) {
        var task = immediateRunnables.poll()
        while (task != null) {
            task()
            task = immediateRunnables.poll()
        }
    }

    fun post(runnable: Runnable): LooperThread? = post({ runnable.run() }, 0)

    fun post(job: () -> Unit, delay: Long = 0): LooperThread? {
        synchronized(this) {
            if (isValid(this)) {
                val task = wrap(job)
                // A zero or negative delay posts at once; a positive delay in milliseconds goes
                // through postDelayed. posted is null only when there is no handler.
                val posted = if (delay <= 0) {
                    handler?.post { task() }
                } else {
                    handler?.postDelayed({ task() }, delay)
                }
                // no handler yet: run once the looper is prepared
                if (posted == null) {
                    earlyBirds.offer(task)
                }
                return this
            }
        }
        // Returned once shutdown has started or the thread is dead, so callers can tell the job
        // was rejected.
        return null
    }

    fun postDelayed(runnable: Runnable, delay: Long): LooperThread? = post({ runnable.run() }, delay)

    /**
     * Removes only callbacks of runnableWrapper itself; posted jobs are separate wrapped lambdas
     * and are not affected.
     */
    fun cleanup() {
        handler?.removeCallbacks(runnableWrapper)
    }

    fun interrupt() {
        looper?.thread?.interrupt()
    }

    companion object {

        private const val LOG_TAG = "LooperThread"

        private fun isValid(looperThread: LooperThread?): Boolean {
            return looperThread != null && looperThread.state != State.SHUTTING_DOWN && looperThread.state != State.DEAD
        }

        /**
         * The exit job is posted and the state changed under one lock, so the job is accepted just
         * before isValid starts rejecting posts, and jobs already queued ahead of it still run.
         * The method always returns null, so callers can drop their reference.
         */
        fun shutdown(looperThread: LooperThread): LooperThread? {
            if (isValid(looperThread)) {
                synchronized(looperThread) {
                    looperThread.post({
                        LooperThread.quitLooper(looperThread)
                        throw Exit()
                    }, 0)
                    looperThread.state = State.SHUTTING_DOWN
                }
            }
            return null
        }

        /**
         * Called from the exit job on the looper thread; quit makes Looper.loop return, and the
         * Exit thrown right after also unwinds it.
         */
        fun quitLooper(looperThread: LooperThread) {
            synchronized(looperThread) {
                looperThread.looper?.quit()
                looperThread.looper = null
            }
        }
    }
}
