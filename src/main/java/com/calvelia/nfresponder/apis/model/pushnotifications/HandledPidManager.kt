/*
 * Records per push id, and separately per test id, whether handling has begun, finished or failed,
 * so that one push is not processed twice. A caller claims an id with tryHandle or tryHandleTest
 * and goes on only when the result is true. It then reports markDone or markFailed. A failed id
 * can be claimed again, but one that is being handled or is done cannot. A shutdown event clears
 * both maps.
 */
package com.calvelia.nfresponder.apis.model.pushnotifications

import android.os.Bundle
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleRegistrar
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import java.util.concurrent.ConcurrentHashMap

class HandledPidManager {

    private enum class PidState {
        NeverEncountered, Handling, Done, FailedToHandle
    }

    private val pidStates = ConcurrentHashMap<Long, PidState>()
    private val testPidStates = ConcurrentHashMap<Long, PidState>()
    private val shutdownListener = ShutdownListener()

    init {
        LifeCycleShell.getRegistrar().addListener(shutdownListener)
    }

    /**
     * Returns false if the id is Done, and leaves it untouched. Returns true only when the state
     * actually changed to FailedToHandle.
     */
    private fun markFailedToHandle(pid: Long, mapHolder: ConcurrentHashMap<Long, PidState>): Boolean = when (mapHolder[pid]) {
        PidState.Done -> false

        else -> {
            val current = mapHolder.put(pid, PidState.FailedToHandle)
            current != PidState.FailedToHandle
        }
    }

    private fun tryBeginHandling(pid: Long, holder: ConcurrentHashMap<Long, PidState>): Boolean {
        // Negative ids, such as -1, are refused.
        if (pid < 0) return false
        /* add as a fresh pid, or as one that previously failed, but do not change it if
       it is in Handling or Done state. */
        return when (val previous = holder.putIfAbsent(pid, PidState.NeverEncountered)) {
            null, PidState.NeverEncountered, PidState.FailedToHandle -> {
                // Compare-and-set from the observed state, so of two threads claiming the same id
                // only one gets true.
                holder.replace(pid, previous ?: PidState.NeverEncountered, PidState.Handling)
            }

            else -> false
        }
    }

    fun markDone(pid: Long): Boolean = pidStates.put(pid, PidState.Done) != PidState.Done

    fun markFailed(pid: Long): Boolean = markFailedToHandle(pid, pidStates)

    fun tryHandle(pid: Long): Boolean = tryBeginHandling(pid, pidStates)

    fun tryHandleTest(testId: Long): Boolean = tryBeginHandling(testId, testPidStates)

    fun markTestDone(pid: Long): Boolean = testPidStates.put(pid, PidState.Done) != PidState.Done

    fun markTestFailed(testId: Long) = markFailedToHandle(testId, testPidStates)

    private inner class ShutdownListener : LifeCycleRegistrar.Listener {
        override fun onEvent(event: LifeCycleRegistrar.ShutdownEvents, bundle: Bundle, markDone: LifeCycleRegistrar.CompletionLatch) {
            pidStates.clear()
            testPidStates.clear()
            markDone.release()
        }
    }

    companion object {
        internal val instance: HandledPidManager by lazy { HandledPidManager() }
    }
}
