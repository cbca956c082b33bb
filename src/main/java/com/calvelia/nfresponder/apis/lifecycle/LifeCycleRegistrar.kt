/*
 * Keeps weakly registered listeners for two shutdown events. Each dispatch hands its listeners a
 * countdown latch sized to their number, so the caller can block until every one of them signals
 * completion. The notify methods dispatch an event and return that latch, and each listener must
 * release it exactly once.
 */
package com.calvelia.nfresponder.apis.lifecycle

import android.os.Bundle
import com.calvelia.nfresponder.apis.utils.callbacks.WeakRegister
import java.util.concurrent.CountDownLatch

class LifeCycleRegistrar: WeakRegister<LifeCycleRegistrar.Listener>() {

    enum class ShutdownEvents {
        STARTING_SHUTDOWN_EVENT,
        SHUTDOWN_COMPLETE_EVENT
    }

    fun notifyStarting(bundle: Bundle) : CompletionLatch {
        return dispatch(ShutdownEvents.STARTING_SHUTDOWN_EVENT,bundle)
    }

    fun notifyShutdownComplete(bundle: Bundle) : CompletionLatch {
        return dispatch(ShutdownEvents.SHUTDOWN_COMPLETE_EVENT,bundle)
    }

    class CompletionLatch(latchCount: Int){
        private val latch = CountDownLatch(latchCount)
        fun await(){
            try {
                latch.await()
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        fun release(){
            latch.countDown()
        }
    }
    /**
     * Example: with three listeners, one of which throws, the catch releases for that one, so the
     * other two must call release before await returns. With no listeners the count is zero, and
     * await returns at once.
     */
    private fun  dispatch(event: ShutdownEvents, bundle: Bundle?): CompletionLatch {
        val listeners = getCallees(event.name)
        val latch = CompletionLatch(listeners.size)
        for (listener in listeners) {
            try {
                // A null bundle is replaced by an empty one, so listeners always receive a
                // non-null Bundle.
                listener.onEvent(event, bundle ?: Bundle(),latch)
            } catch (e: Exception) {
                latch.release()
            }
        }
        return latch
    }

    /**
     * The listener is registered under both event names, so it receives both events.
     */
    fun addListener(lifeCycleListener: Listener){
        ShutdownEvents.values().forEach {
            super.register(it.name,lifeCycleListener)
        }
    }

    fun removeListener(lifeCycleListener: Listener){
        ShutdownEvents.values().forEach {
            super.unregister(it.name,lifeCycleListener)
        }
    }

    interface Listener{
        fun onEvent(shutdownEvent: ShutdownEvents, bundle: Bundle, stopLatch: CompletionLatch)
    }
}
