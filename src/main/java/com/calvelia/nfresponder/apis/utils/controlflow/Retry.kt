package com.calvelia.nfresponder.apis.utils.controlflow

import app.concurrency.ManagedScope
import concurrent.drain
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren

class Retry(private val coroutineScope: CoroutineScope) {

    constructor(cor: ManagedScope): this(cor.scope)

    private val jobs = ConcurrentLinkedQueue<Job>()

    companion object {

        //Runs the action up to 'retries' times until it returns true
        suspend fun untilSuccess(
            retries: Int = 3,
            action: suspend (Int) -> Boolean
        ): Boolean{
            var success = false;
            // The action gets the attempts left (3, 2, 1 for retries = 3); after it returns true
            // it is not called again.
            repeat(retries) { if (!success) { success = action(retries - it) } }
            return success
        }


        //Runs the action up to 'retries' times until it returns a non-null result
        @Suppress("UNCHECKED_CAST")
        suspend fun <T> withResult(
            retries: Int = 3,
            action: suspend (Int) -> T
        ): T{
            var success: T? = null;
            // A null result means retry; if every attempt returns null, null is returned cast to
            // T.
            repeat(retries) { if (success == null) { success = action(retries - it) } }
            return success as T
        }
    }

    //Cancels every queued job that's not completed or already cancelled
    fun cancelAll() = jobs.drain {
        try {
            if(!it.isCompleted && !it.isCancelled)
            { it.cancel(); it.cancelChildren() }
        }catch (ex: Exception){}
    }


    //Class to store the result of a given trial
    data class TrialResult<T>(private val success: Boolean?, val result: T? = null){
        /**
         * A false success is final like true, so it also stops the retries.
         */
        fun isPending() = success == null
        fun isSuccess() = success == true
    }

    //Submits attempts with exponential backoff until a trial is no longer pending, based on number of retries and capped at maxBackOffSec
    suspend fun <T> exponentialBackOffAsync(
        retries: Int = 3,
        firstBackOffSec: Int = 5,
        maxBackOffSec: Int = 300,
        action: suspend (Int) -> TrialResult<T>
    ): Deferred<TrialResult<T>> {
        //Trim finished jobs
        jobs.removeAll { it.isCompleted || it.isCancelled }

        var ref = TrialResult<T>(null, null)

        val job = coroutineScope.async {
            // Here the action gets the zero-based attempt index, not the attempts left.
            for (c in 0 until retries) {
                try {
                    //Attempt a result fetch
                    ref = action(c);
                    if (!ref.isPending()) return@async ref
                } catch (ex: Exception) {}
                // The delay adds a power of two to the first back-off: with defaults 5s, 6s, 7s,
                // 9s, 13s, capped at maxBackOffSec.
                val timeout = 1000L * min(maxBackOffSec, firstBackOffSec + (if (c == 0) 0 else 1.shl(c - 1)))
                kotlinx.coroutines.delay(timeout)
            }
            // A thrown attempt leaves ref unchanged, so this is the last returned result, pending
            // if none resolved.
            ref
        }

        jobs.add(job)
        return job;
    }
}
