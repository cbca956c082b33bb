/*
 * Holds named no-argument actions in a thread-safe FIFO queue and drains it in one of two ways.
 * submitAll hands each step to an executor and returns one deferred per step, reporting the step's
 * label and whether it finished without throwing. runPending runs the steps one after another on
 * the calling thread. Both drain by polling, so each enqueued step is taken by only one drain, and
 * a later drain sees only steps added since.
 */
package com.calvelia.nfresponder.apis.utils.sequencers

import com.calvelia.nfresponder.apis.utils.threading.JobManager
import com.calvelia.nfresponder.apis.utils.threading.Stopwatch
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

class Sequencer(private val name: String, private val logTag: String) {

    /**
     * A concurrent queue lets enqueue be called from other threads while a drain is polling; poll
     * returns null once the queue is empty, which ends both drain loops.
     */
    private val steps = ConcurrentLinkedQueue<Sequencer.Step>()

    /**
     * When this is null, submitAll falls back to JobManager.getPool().
     */
    private var executor: ExecutorService? = null

    fun enqueue(name: String, action: () -> Unit) {
        steps.add(Step(name, action))
    }

    // Async version (parallel)
    fun submitAll(): List<Deferred<Pair<String, Boolean>>> {
        // The deferreds are added in poll order, so index i matches the i-th step drained; an
        // empty queue gives an empty list.
        val deferreds = mutableListOf<Deferred<Pair<String, Boolean>>>()
        var step = steps.poll()
        while(step != null) {
            val deferred = CompletableDeferred<Pair<String, Boolean>>()
            deferreds.add(deferred)

            // A val copy of the loop variable, so the submitted lambda keeps this step after step
            // is reassigned.
            val current = step
            (executor ?: JobManager.getPool())?.submit { runStep(current, deferred) }

            step = steps.poll()
        }
        return deferreds
    }

    // Sequential run; every queued step runs, failures and aborts included
    fun runPending() {
        do {
            val step = steps.poll()
            // proceed is null only when poll found no step. An AbortException gives false and any
            // other Exception gives true, but the loop continues for both. A Throwable that is not
            // an Exception propagates and leaves the remaining steps queued.
            val proceed: Boolean? = step?.let { s ->
                val watch = Stopwatch();
                try {
                    s.task();
                    true
                } catch (e: AbortException) {
                    false
                } catch (e: Exception) {
                    true
                }
            };
        } while(proceed != null)
    }

    fun setExecutor(executor: ExecutorService?) { this.executor = executor; }

    private class Step(private val name: String, private val action: () -> Unit) {

        val task get() = action;
        val label get() = name;

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Step) return false

            // The safe-call chain yields false unless equals returns true, so two steps match only
            // when both name and action compare equal.
            if (this.name?.equals(other.name)?.not() != false) return false
            if (this.action?.equals(other.action)?.not() != false) return false
            return true
        }

        override fun hashCode(): Int {
            var result = this.name?.hashCode() ?: 0
            result = 31 * result + this.action.hashCode()
            return result
        }

        override fun toString(): String {
            return "Step(name=$name, action=$action)"
        }
    }

    private fun runStep(step: Sequencer.Step, deferred: CompletableDeferred<Pair<String, Boolean>>) {

        val watch = Stopwatch();
        val name = step.label;

        // The worker thread keeps the step label as its name after the step returns.
        Thread.currentThread().name = name;
        try {
            step.task();
            deferred.complete(Pair(name, true))
        } catch (e: Throwable) {
            deferred.complete(Pair(name, false))
        }
    }

    /**
     * Thrown by a step to mark an abort. runPending maps it to false, while runStep treats it like
     * any other failure.
     */
    class AbortException: RuntimeException();
}
