package app.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A coroutine scope that runs on a thread pool of its own. A failing child does not cancel the
 * others. [close] cancels the scope and shuts its threads down; after that nothing runs on it.
 */
class ManagedScope(val pool: Pool) {

    constructor(threads: Int, name: String) : this(Pool(threads, name))

    private val dispatcher = pool.context.asCoroutineDispatcher()

    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcher + CoroutineName(pool.name))

    fun launch(f: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = f)

    /**
     * Runs [f] on this scope's threads and returns its result to the suspended caller.
     */
    suspend fun <T> execute(f: suspend CoroutineScope.() -> T): T = withContext(dispatcher, f)

    /** Cancels the running jobs; the scope stays usable. */
    fun cancelJobs() = scope.coroutineContext.cancelChildren()

    /** Cancels the scope; later launches do not run. */
    fun cancel() = scope.cancel()

    fun close() {
        scope.cancel()
        pool.context.shutdown()
    }

    /**
     * A fixed pool of [threads] threads named "<name>-<n>".
     */
    class Pool(val threads: Int, val name: String) {
        val context: ExecutorService = Executors.newFixedThreadPool(threads, NamedThreadFactory(name))
    }

    private class NamedThreadFactory(private val name: String) : ThreadFactory {
        private val count = AtomicInteger()
        override fun newThread(r: Runnable): Thread = Thread(r, "$name-${count.incrementAndGet()}")
    }

    /**
     * Pool builders: the single-argument ones give one thread.
     */
    companion object Default {
        val factory = Default

        fun create(name: String): Pool = Pool(1, name)

        fun newFixedPool(threads: Int, name: String): Pool = Pool(threads, name)

        fun createConfig(threads: Int, name: String): Pool = Pool(threads, name)

        fun newContext(name: String): Pool = Pool(1, name)

        fun named(name: String): Pool = Pool(1, name)

        fun namedContext(name: String): Pool = Pool(1, name)

        fun contextFor(name: String): Pool = Pool(1, name)

        fun singleThreadContext(name: String): Pool = Pool(1, name)

        fun editWith(name: String): Pool = Pool(1, name)
    }

    object CoroutineFactory {
        fun createPooled(threads: Int, name: String): Pool = Pool(threads, name)
    }
}
