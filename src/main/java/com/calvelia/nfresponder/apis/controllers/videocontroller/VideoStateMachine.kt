package com.calvelia.nfresponder.apis.controllers.videocontroller

import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoState.*
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.utils.callbacks.WeakRegister
import java.util.EnumSet
import java.util.concurrent.atomic.AtomicReference

/**
 * ## VideoStateMachine
 *
 * This handles the state management for the video controllers and only
 * accepts the transitions allowed from the current state.
 */
class VideoStateMachine {
    /** States that may be entered from any state. */
    private val forcedStates = EnumSet.of(SHUTTING_DOWN)
    private val dispatcher = StateDispatcher()
    /** Current state. */
    private val state = AtomicReference(VideoState.NOT_INITIALISED)
    /**
     * Referenced incident; -1 by default.
     */
    var incidentId: Long = -1L

    /**
     * Attempts a state transition, silently rejecting anything not in the
     * allowed transition table for the current state.
     *
     * Listeners are notified only when the transition was accepted and the
     * state observed afterwards differs from the one observed before.
     */
    fun changeState(newState: VideoState): Boolean {
        val previousState = state.get()
        val accepted = tryTransition(newState)
        // Accepted self-transitions, such as IDLE to IDLE or a repeated SHUTTING_DOWN, return true
        // without notifying listeners.
        if (accepted && previousState != getState()) {
            dispatcher.notifyListeners()
        }
        return accepted
    }

    /** Clears the listeners and resets the stored state to [VideoState.NOT_INITIALISED]. */
    @Synchronized
    fun reset() {
        dispatcher.clear()
        // The reset is never reported: listeners are cleared first and set bypasses the
        // dispatcher.
        state.set(VideoState.NOT_INITIALISED)
    }

    /**
     * Applies [newState] if the current state allows that transition.
     *
     * @return whether the transition was accepted and the state was updated.
     */
    @Synchronized
    private fun tryTransition(newState: VideoState): Boolean {
        // Forced states skip the table, so SHUTTING_DOWN is accepted even from NOT_INITIALISED,
        // which lists only INITIALISING.
        val accepted = forcedStates.contains(newState) || allowedTargets(getState()).contains(newState)
        if (accepted) state.set(newState)
        return accepted
    }

    /**
     * The states the machine may move to from [from].
     */
    private fun allowedTargets(from: VideoState): EnumSet<VideoState> = when (from) {
        NOT_INITIALISED   -> EnumSet.of(INITIALISING)
        INITIALISING      -> EnumSet.of(IDLE, NOT_INITIALISED)
        IDLE              -> EnumSet.of(PREPARING_ARCHIVE, STARTING_VIDEO, IDLE)
        PREPARING_ARCHIVE -> EnumSet.of(ARCHIVE_READY, STOPPING_VIDEO, HANDLING_ERROR)
        ARCHIVE_READY     -> EnumSet.of(PUBLISHING, STOPPING_VIDEO, HANDLING_ERROR)
        PUBLISHING        -> EnumSet.of(RECORDING_VIDEO, STOPPING_VIDEO, HANDLING_ERROR)
        STARTING_VIDEO    -> EnumSet.of(RECORDING_VIDEO, STOPPING_VIDEO, HANDLING_ERROR)
        RECORDING_VIDEO   -> EnumSet.of(STOPPING_VIDEO, HANDLING_ERROR)
        // From STOPPING_VIDEO only IDLE is allowed, so an error escalation during stopping is
        // rejected.
        STOPPING_VIDEO    -> EnumSet.of(IDLE)
        HANDLING_ERROR    -> EnumSet.of(IDLE, AFTER_ERROR)
        AFTER_ERROR       -> EnumSet.of(IDLE, INITIALISING, PREPARING_ARCHIVE, STARTING_VIDEO)
        // After shutdown the machine must pass through NOT_INITIALISED and then INITIALISING
        // before reaching any other state.
        SHUTTING_DOWN     -> EnumSet.of(NOT_INITIALISED)
    }

    /** The current state. */
    fun getState(): VideoState = state.get()

    /** Receives the state after each accepted change. */
    interface VideoStateListener {
        fun onStateChanged(state: VideoState)
    }

    private inner class StateDispatcher: WeakRegister<VideoStateListener>(true) {
        fun notifyListeners() {
            // Reads the state at dispatch time, which can be newer than the change that triggered
            // the notification.
            val state = getState()
            // The key must match the one used by registerListener and unregisterListener.
            getCallees("VideoStateEvent").forEach { it.onStateChanged(state) }
        }
    }

    companion object VideoStateMachineCompanion {
        private val lazyInstance = lazy { VideoStateMachine() }

        /** The states in which video is being started. */
        private val statesIndicatingStarting = EnumSet.of(
            PREPARING_ARCHIVE,
            PUBLISHING,
            STARTING_VIDEO,
        )
        private val activeStates = statesIndicatingStarting + RECORDING_VIDEO
        /**
         * Quiet states include every active state, so isNotQuiet holds only for INITIALISING,
         * IDLE, ARCHIVE_READY, STOPPING_VIDEO and AFTER_ERROR.
         */
        private val quietStates = activeStates + EnumSet.of(
            HANDLING_ERROR,
            NOT_INITIALISED,
            SHUTTING_DOWN,
        )

        /**
         * The shared, lazily created state machine.
         */
        fun getMachine() = lazyInstance.value

        /** Organisation configuration flag 78. */
        val isFeatureEnabled: Boolean get() = ConfigurationStore.getInstance().orgConfigs.flagCheck(78)

        fun isNotQuiet(): Boolean = getMachine().getState() !in quietStates
        /**
         * ARCHIVE_READY is not active, so this is false between archive preparation and
         * publishing.
         */
        fun isActive(): Boolean = getMachine().getState() in activeStates

        fun registerListener(stateListener: VideoStateListener) {
            getMachine().dispatcher.register("VideoStateEvent", stateListener)
        }

        fun unregisterListener(stateListener: VideoStateListener) {
            getMachine().dispatcher.unregister("VideoStateEvent", stateListener)
        }
    }
}
