package com.calvelia.nfresponder.apis.utils.threading

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Shared background pool for one-off jobs, and the entry point for running work on the main thread.
 */
object JobManager {

    /**
     * Told when a submitted job has finished; exception is null when the job ran through.
     */
    fun interface OnDone {
        fun onDone(exception: Throwable?)
    }

    private const val POOL_SIZE = 10

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private var pool: ExecutorService? = null

    /**
     * The pool jobs run on; a new one is made after shutdown.
     */
    @JvmStatic
    @Synchronized
    fun getPool(): ExecutorService? {
        val current = pool
        if (current != null && !current.isShutdown) return current
        return Executors.newFixedThreadPool(POOL_SIZE).also { pool = it }
    }

    @JvmStatic
    fun isMain(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /**
     * Runs the job at once when called on the main thread, else posts it there.
     */
    @JvmStatic
    fun runMain(job: Runnable) {
        if (isMain()) job.run() else mainHandler.post(job)
    }

    /**
     * Always posts the job to the main thread, after delay milliseconds.
     */
    @JvmStatic
    fun postMain(job: Runnable) = postMain(job, 0)

    @JvmStatic
    fun postMain(job: Runnable, delay: Long) {
        if (delay > 0) mainHandler.postDelayed(job, delay) else mainHandler.post(job)
    }

    @JvmStatic
    fun submit(job: Runnable): Future<*>? = submit(job, null, null, null)

    @JvmStatic
    @JvmOverloads
    fun submit(job: Runnable, name: String?, onDone: OnDone? = null): Future<*>? =
        submit(job, name, onDone, null)

    /**
     * Runs the job on the pool. onDone is told the outcome on the looper given, or on the worker
     * thread when there is none.
     */
    @JvmStatic
    fun submit(job: Runnable, name: String?, onDone: OnDone?, looper: Looper?): Future<*>? {
        return getPool()?.submit {
            val thread = Thread.currentThread()
            val oldName = thread.name
            if (name != null) thread.name = name
            var failure: Throwable? = null
            try {
                job.run()
            } catch (e: Throwable) {
                if (onDone == null) throw e
                failure = e
            } finally {
                if (name != null) thread.name = oldName
            }
            if (onDone != null) {
                if (looper == null) onDone.onDone(failure)
                else Handler(looper).post { onDone.onDone(failure) }
            }
        }
    }

    /**
     * Stops the pool; jobs already submitted finish, and the next submit starts a new pool.
     */
    @JvmStatic
    @Synchronized
    fun shutdown() {
        pool?.shutdown()
        pool = null
    }
}
