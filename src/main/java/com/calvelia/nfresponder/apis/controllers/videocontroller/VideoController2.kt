package com.calvelia.nfresponder.apis.controllers.videocontroller

import android.content.Context
import com.calvelia.nfresponder.apis.controllers.videocontroller.sequences.InitialisationSequence
import com.calvelia.nfresponder.apis.controllers.videocontroller.sequences.NoOpSequence
import com.calvelia.nfresponder.apis.controllers.videocontroller.sequences.PublishSequence
import com.calvelia.nfresponder.apis.controllers.videocontroller.sequences.StartVideoSequence
import com.calvelia.nfresponder.apis.controllers.videocontroller.sequences.StopVideoSequence
import com.calvelia.nfresponder.apis.controllers.videocontroller.sequences.VideoArchiveSequence
import com.calvelia.nfresponder.apis.controllers.videocontroller.sequences.VideoErrorSequence
import com.calvelia.nfresponder.apis.controllers.videocontroller.sequences.VideoSequence
import com.calvelia.nfresponder.apis.controllers.videocontroller.sequences.VideoStoppingSequence
import com.calvelia.nfresponder.apis.utils.threading.FuturePromise
import com.calvelia.nfresponder.apis.utils.threading.LooperThread
import java.lang.ref.WeakReference
import java.util.EnumSet

/**
 * Drives the video pipeline one state transition at a time.
 *
 * Transitions are delegated to [VideoSequence] instances which work through
 * the [VideoDriver]; a driver error hands control to the error state.
 *
 * Each sequence is posted to a private looper thread dedicated to hardware
 * operations.
 *
 * This is instanced once per process and re-created only after it has been
 * nulled out (see [shutdownMachine]).
 */
class VideoController2 private constructor(context: Context) {

    /**
     * Low-level driver used by every sequence.
     */
    val driver: VideoDriver = VideoDriver(context)

    /**
     * States that must be accepted by [VideoStateMachine] before their sequence
     * runs; the sequence of the current state is cancelled once they are.
     */
    private val BLOCKING_STATES = EnumSet.of(
        VideoState.INITIALISING,
        VideoState.STOPPING_VIDEO,
        VideoState.HANDLING_ERROR,
        VideoState.SHUTTING_DOWN,
    )

    /** Held weakly so it never keeps a destroyed activity alive. */
    private var contextRef: WeakReference<Context> = WeakReference(context.applicationContext)

    /** Where the low-level hardware operations actually run. */
    private val thread = LooperThread().setName("VideoThread")

    /** The sequence most recently posted to [thread]. */
    private var currentSequence: VideoSequence? = null

    /**
     * Requests a transition to [state] without a linked incident.
     */
    fun transitionTo(state: VideoState) = applyTransition(state, -1L)

    /**
     * The outcome of a transition request. [completion] is set when a sequence
     * was posted.
     */
    class TransitionResult {
        // A bare result reads as accepted with no completion; the early return in applyTransition
        // produces exactly that.
        var accepted: Boolean = true
        var completion: FuturePromise<Boolean>? = null
    }

    /**
     * Synchronous core of the machine: validates the move, builds the sequence
     * for [state], and posts it to the private looper thread for hardware
     * execution.
     */
    @Synchronized
    fun applyTransition(state: VideoState, incidentReportId: Long): TransitionResult {
        // If the application context has been collected, nothing is validated or posted and the
        // default result is returned.
        val cachedContext = contextRef.get() ?: return TransitionResult()

        // Blocking states must first be accepted by the state machine; all
        // other states are always dispatched.
        val isBlocking = BLOCKING_STATES.contains(state)

        val accepted: Boolean

        if (isBlocking) {
            // The sequence cancelled is the one last posted, which may still be running.
            val previousState = currentSequence
            accepted = VideoStateMachine.getMachine().changeState(state)
            // Cancellation happens only after the machine has accepted the move; a rejected
            // request leaves everything untouched.
            if (accepted) previousState?.cancel()
        } else {
            // Non-blocking targets bypass VideoStateMachine, so its stored state does not change
            // for them.
            accepted = true
        }

        val result = TransitionResult()

        if (accepted) {
            val sequence = createSequence(state)
            sequence.bind(cachedContext, driver)
            sequence.setIncident(isBlocking, incidentReportId)

            // Driver failures escalate to the error state for the same incident.
            driver.errorHandler = { escalateError(this, incidentReportId) }

            result.accepted = true
            // Callers wait on this promise; it is null whenever nothing was posted.
            result.completion = sequence.promise

            // Enqueuing into the looper thread keeps the hardware calls off the
            // caller's thread.
            currentSequence = sequence
            thread.post(sequence)
        } else {
            result.accepted = false
        }

        return result
    }

    /**
     * The when is exhaustive, so every new VideoState needs a branch here; states with no hardware
     * work map to NoOpSequence.
     */
    private fun createSequence(targetState: VideoState): VideoSequence = when (targetState) {
        VideoState.NOT_INITIALISED -> NoOpSequence()
        VideoState.INITIALISING -> InitialisationSequence()
        VideoState.IDLE -> NoOpSequence()
        VideoState.PREPARING_ARCHIVE -> VideoArchiveSequence()
        VideoState.ARCHIVE_READY -> NoOpSequence()
        VideoState.PUBLISHING -> PublishSequence()
        VideoState.STARTING_VIDEO -> StartVideoSequence()
        VideoState.RECORDING_VIDEO -> NoOpSequence()
        VideoState.STOPPING_VIDEO -> VideoStoppingSequence()
        VideoState.HANDLING_ERROR -> VideoErrorSequence()
        VideoState.AFTER_ERROR -> NoOpSequence()
        VideoState.SHUTTING_DOWN -> StopVideoSequence()
    }

    companion object VideoControllerCompanion {
        /** Single per-process instance. */
        private var instance: VideoController2? = null

        /**
         * Returns the per-process machine, creating it from [context] on first use.
         *
         * @param context used to seed the driver; only the application context is retained.
         */
        @Synchronized
        fun getMachine(context: Context): VideoController2 {
            // Only the first caller's context seeds the driver; later contexts are ignored until
            // shutdownMachine clears the instance.
            val machine = instance ?: VideoController2(context)
            instance = machine
            return machine
        }

        /**
         * Tears down the machine: rebinds to [context], transitions to
         * [VideoState.SHUTTING_DOWN], shuts the thread down, and nulls the
         * instance so the next [getMachine] creates a new one.
         */
        @Synchronized
        fun shutdownMachine(context: Context) {
            instance?.apply {
                // The shutdown sequence runs against the given context.
                contextRef = WeakReference(context)
                // SHUTTING_DOWN is forced in VideoStateMachine, so this is accepted from any state
                // while the context is reachable.
                transitionTo(VideoState.SHUTTING_DOWN)
                thread?.shutdown()
            }
            // Cleared even when no instance existed, so repeated calls are harmless.
            instance = null
        }

        private fun escalateError(videoController: VideoController2, incidentReportId: Long) {
            // Accepted only from states whose table lists HANDLING_ERROR, e.g. RECORDING_VIDEO;
            // from IDLE it is rejected and nothing is posted.
            videoController.applyTransition(VideoState.HANDLING_ERROR, incidentReportId)
        }

    }
}
