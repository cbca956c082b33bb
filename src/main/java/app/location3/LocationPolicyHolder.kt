/*
 * Keeps one process-wide LocationPolicyManager, which is created on the first initialize call.
 * Anyone who needs the manager before then adds an action to pendingActions. initialize runs those
 * actions in order with the new manager and then resolves the shared promise. reset stops the
 * manager, clears the promise and drops the singleton, so the next getOrCreateInstance starts from
 * a fresh holder.
 */
package app.location3

import android.content.Context
import com.calvelia.nfresponder.apis.model.location.LocationPolicyManager
import com.calvelia.nfresponder.apis.utils.threading.SimpleMainPromise
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

class LocationPolicyHolder private constructor() {
    private val mainPromise = SimpleMainPromise()
    /**
     * compareAndSet lets only the first initialize on a holder create the manager; later calls
     * return this unchanged.
     */
    private val initialized = AtomicBoolean(false)
    private var manager: LocationPolicyManager? = null

    /**
     * The queue is first-in, first-out. Only initialize drains it, so actions added after that
     * drain are not run by this class.
     */
    private val pendingActions = ConcurrentLinkedQueue<(LocationPolicyManager) -> Unit>()

    companion object {
        private var INSTANCE: LocationPolicyHolder? = null

        @Synchronized
        fun getOrCreateInstance(): LocationPolicyHolder {
            return INSTANCE ?: LocationPolicyHolder().also {
                INSTANCE = it
            }
        }

        // Stops the manager and clears this holder's state before dropping the singleton. Requests
        // that already copied the old manager keep that reference.
        fun reset(context: Context) {
            INSTANCE?.let { holder ->
                holder.manager?.stop(context)
                holder.mainPromise.clear()
                holder.manager = null
                holder.initialized.set(false)
            }
            INSTANCE = null
        }

        // Creates the holder if it is missing, so after a reset this returns the new holder's
        // promise.
        @Synchronized
        fun getSharedPromise(): SimpleMainPromise {
            return getOrCreateInstance().mainPromise
        }
    }

    fun initialize(context: Context): LocationPolicyHolder {
        if (initialized.compareAndSet(false, true)) {
            val policyManager = LocationPolicyManager(context)
            manager = policyManager

            // Run the actions queued before initialization
            var action: ((LocationPolicyManager) -> Unit)?
            do {
                // poll returns null once the queue is empty, which ends the loop; actions run on
                // the thread that calls initialize.
                action = pendingActions.poll()
                action?.invoke(policyManager)
            } while (action != null)
            // Resolves only after the pending actions ran, so anything waiting on the promise
            // finds the manager set and the queued requests bound.
            mainPromise.resolve()
        }
        return this
    }

    fun getPendingActions(): ConcurrentLinkedQueue<(LocationPolicyManager) -> Unit> {
        return pendingActions
    }

    fun getManager(): LocationPolicyManager? {
        return manager
    }
}
