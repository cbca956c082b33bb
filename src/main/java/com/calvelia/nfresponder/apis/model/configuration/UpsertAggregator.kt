/*
 * Gathers JSON fragments from several callers into one upsert request to the user upsert URL.
 * Callers get handles from getOneHandle or listOfJobs, and each handle raises a shared count of
 * pending handles. Each commit queues a Job and lowers that count. When the count reaches zero,
 * the queued JSON is merged and sent once on JobManager, and every collected listener is told the
 * outcome. init must run first, because only the None and BoardingTasks states issue handles.
 */
package com.calvelia.nfresponder.apis.model.configuration

import concurrent.drain
import app.json2.mergeJson
import app.net.ApiClient
import app.net.ApiResponse
import app.net.ResponseListener
import app.net.ServerUrlBuilder
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

object UpsertAggregator {
    /**
     * Keeps one caller's draft JSON and listener until commit passes them to onPosted as a Job.
     */
    class JobHandle internal constructor(private val onPosted: (job: Job) -> Unit) {
        private var draftJson: JSONObject = JSONObject()
        private var transactionCallbacks: ResponseListener? = null
        private val isCommitted = AtomicBoolean(false)
        fun addJson(jsonObject: JSONObject): JobHandle {
            // Replaces rather than merges, so a second addJson call discards the first object.
            draftJson = jsonObject
            return this
        }

        fun addCallbacks(callbacks: ResponseListener?): JobHandle {
            transactionCallbacks = callbacks
            return this
        }

        fun addOnUpsertCallback(
            onSuccessCb: (ApiResponse) -> Unit,
            onFailureCb: (ApiResponse) -> Unit,
            onSingleFailureCb: (ApiResponse) -> Boolean
        ): JobHandle {
            addCallbacks(object : ResponseListener {
                override fun onSuccess(retcode: ApiResponse) = onSuccessCb(retcode)
                override fun onFinalError(error: ApiResponse) = onFailureCb(error)
                override fun onSingleError(error: ApiResponse) = onSingleFailureCb(error)
            })
            return this
        }

        /**
         * Every call posts another Job and lowers the pending count again.
         */
        fun commit(name: String): JobHandle {
            uri.isNotBlank()
            onPosted(Job(name, draftJson, transactionCallbacks))
            return this
        }

        fun commitIfNot(name: String): JobHandle {
            // Only the first call through this guard commits; commit itself never sets the flag.
            if (isCommitted.compareAndSet(false, true))
                commit(name)
            return this
        }
    }

    data class Job(
        val name: String,
        val jsonObject: JSONObject,
        val callbacks: ResponseListener?
    )

    private const val LOG_TAG = "UpsertAggregator"

    private enum class State {
        NotInitialised,
        None,
        BoardingTasks,
        Committing
    }

    private lateinit var uri: String
    private val state = AtomicReference(State.NotInitialised)
    private var jobsToExecute = ConcurrentLinkedQueue<Job>()
    /**
     * Counts handles issued in the current batch that have not yet posted a Job.
     */
    private val uncommittedHandlesRefCounter = AtomicInteger(0)

    private fun commitUpsert() {
        // Only the caller that moves BoardingTasks to Committing sends; any other caller returns
        // at once.
        if (!state.compareAndSet(State.BoardingTasks, State.Committing)) {
            return
        }
        val body = JSONObject()
        val listeners = mutableListOf<ResponseListener?>()

        // Folds every queued job's JSON into one body and keeps each listener, null ones included.
        jobsToExecute.drain {
            body.mergeJson(it.jsonObject)
            listeners += it.callbacks
        }
        JobManager.submit {
            sendUpsert(body, listeners)
        }
        // Resets before the send finishes, so new handles can open the next batch while the
        // request is in flight.
        state.set(State.None)
    }

    // up to three attempts; a fatal response ends the retries at once
    private fun sendUpsert(body: JSONObject, listeners: List<ResponseListener?>) {
        var successful: Boolean? = null
        lateinit var retcode: ApiResponse
        for (i in 1..3) {
            retcode = ApiClient().execute(uri, body.toString())
            if (retcode.isSuccessful()) {
                successful = true
            } else {
                if (retcode.isFatalError()) {
                    successful = false
                    break
                }
                // A true from any onSingleError counts as success; because of the short-circuit,
                // listeners after it are not asked. For example, if the first listener returns
                // true, the second is skipped and all listeners get onSuccess with the failed
                // response.
                successful = listeners.fold(false) { a, b -> a || b?.onSingleError(retcode) ?: false }
            }
            if (successful == true)
                break
        }
        // After three non-fatal failures that no listener accepted, each listener gets
        // onFinalError with the last response.
        if (successful == true)
            listeners.forEach { it?.onSuccess(retcode) }
        else
            listeners.forEach { it?.onFinalError(retcode) }
    }

    private fun createJobHandles(numItems: Int) = Array(
        numItems
    ) {
        JobHandle(this::onJobCommitted)
    }

    private fun onJobCommitted(job: Job) {
        jobsToExecute.add(job)
        // The last outstanding commit triggers the send; listOfJobs with 3 tasks sets the count to
        // 3, and the third commit brings it to 0.
        if (uncommittedHandlesRefCounter.decrementAndGet() == 0)
            commitUpsert()
    }

    private fun registerHandles(numItems: Int) = when {
        state.compareAndSet(State.None, State.BoardingTasks) -> {
            uncommittedHandlesRefCounter.addAndGet(numItems)
            createJobHandles(numItems)
        }

        state.get() == State.BoardingTasks -> {
            uncommittedHandlesRefCounter.addAndGet(numItems)
            createJobHandles(numItems)
        }

        else -> {
            // NotInitialised and Committing yield no handles.
            emptyArray()
        }
    }

    /**
     * first() throws NoSuchElementException when no handle was issued.
     */
    fun getOneHandle(): JobHandle = registerHandles(1).first()

    /**
     * Returns each key with a lambda that runs its task on the matching handle, or on null when no
     * handles were issued.
     */
    fun <T> listOfJobs(vararg tasks: Pair<T, (JobHandle?) -> Unit>): List<Pair<T, () -> Unit>> {
        val jobHandles = registerHandles(tasks.size)
        return tasks
            .mapIndexed { index, task ->
                task createEntry jobHandles.getOrNull(index)
            }
    }

    private infix fun <T> Pair<T, (JobHandle?) -> Unit>.createEntry(handle: JobHandle?) =
        first to { second(handle) }

    fun init(): UpsertAggregator {
        uri = ServerUrlBuilder.upsertUserUrl()
        state.set(State.None)
        jobsToExecute.clear()
        uncommittedHandlesRefCounter.set(0)
        return this
    }

    fun shutdown() {
        uri = ""
        state.set(State.NotInitialised)
        jobsToExecute.clear()
        uncommittedHandlesRefCounter.set(0)
    }
}

// A 4xx answer means the request itself was refused; sending it again cannot succeed.
private fun ApiResponse.isFatalError(): Boolean = statusCode in 400..499
