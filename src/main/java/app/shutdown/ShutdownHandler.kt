/*
 * Keeps one lazily created, process-wide registry of callbacks that vote on a BusEvent, and clears
 * them when the lifecycle registrar reports a shutdown event. register() must be called before
 * shutdown events reach it.
 */
package app.shutdown

import android.os.Bundle
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleRegistrar
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.utils.callbacks.SubscriberRegistry

class ShutdownHandler : SubscriberRegistry<(BusEvent) -> Boolean>(), LifeCycleRegistrar.Listener {

    companion object {
        private val lazyInstance = lazy { createInstance() }
        private fun createInstance() = ShutdownHandler()
        val instance by lazyInstance
    }

    override fun onEvent(
        event: LifeCycleRegistrar.ShutdownEvents,
        bundle: Bundle,
        markDone: LifeCycleRegistrar.CompletionLatch
    ) {
        // Subscribers are cleared before the latch is released, so they are gone once this step is
        // marked done.
        clearAll()
        markDone.release()
    }

    // If all subscriber callbacks are true return true or else return false at first occurrence...
    fun allAccept(circumstances: BusEvent): Boolean {
        // Callbacks are asked in registry order, stopping at the first false.
        for (callback in getCallbacks())
            if (!callback(circumstances))
                return false
        // An empty registry also yields true.
        return true
    }

    fun register() {
        LifeCycleShell.getRegistrar().addListener(this)
    }
}
