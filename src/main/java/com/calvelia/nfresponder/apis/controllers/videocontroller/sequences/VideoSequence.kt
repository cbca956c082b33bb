/*
 * Base for the video sequences: a Runnable that is bound to a context and driver, runs execute on
 * the calling thread and resolves its promise with the outcome. Steps report through check, which
 * records failures in a per-instance flag and also fails while the shared state machine is
 * stopping or shutting down. shouldAbort combines both, and bind must come before run.
 */
package com.calvelia.nfresponder.apis.controllers.videocontroller.sequences

import android.content.Context
import android.widget.Toast
import app.secure.storage.PreferenceStore
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoController2
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoDriver
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoState
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoStateMachine
import com.calvelia.nfresponder.apis.utils.threading.FuturePromise
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import com.calvelia.nfresponder.apis.utils.threading.Stopwatch

abstract class VideoSequence : Runnable {

    companion object {

        /**
         * Shared by every instance and overwritten from preferences on each run.
         */
        private var verbose = false

        const val MAX_RETRIES = 8

        private fun showToast(sequence : VideoSequence, resId: Int) {
            Toast.makeText(sequence.context, resId, Toast.LENGTH_LONG).show()
        }

    }

    private fun loadVerboseFlag(context : Context) {
        verbose = PreferenceStore.getBoolean(context, "VideoSequenceVerbose", false)

    }

    var isUrgent: Boolean = false
        private set

    var incidentId: Long = 0L
        private set

    /**
     * Starts true, is cleared by any failed check, and is set back to true only by beginAttempt.
     */
    private var succeeded = true

    val promise: FuturePromise<Boolean> = FuturePromise.create()

    private val stopwatch = Stopwatch()

    protected fun shouldAbort(): Boolean {
        return !succeeded || isStopping
    }

    private val isStopping: Boolean
        get() = (getState() === VideoState.STOPPING_VIDEO
                || getState() === VideoState.SHUTTING_DOWN)

    open fun cancel() {}

    fun setIncident(isUrgent: Boolean, incidentId: Long) {
        this.isUrgent = isUrgent
        this.incidentId = incidentId
    }


    fun getState(): VideoState {
        return VideoStateMachine.getMachine().getState()
    }

    fun beginAttempt(): Boolean {
        succeeded = true
        return true
    }

    fun setState(state: VideoState): Boolean {
        return VideoStateMachine.getMachine().changeState(state)
    }

    protected lateinit var context: Context

    protected lateinit var driver: VideoDriver

    fun bind(context: Context, driver: VideoDriver): VideoSequence {
        this.context = context
        this.driver = driver
        return this
    }

    override fun run() {

        // This reads context, so an unbound sequence throws here, outside the try block, and its
        // promise is never resolved.
        loadVerboseFlag(context)

        val sw = Stopwatch()

        try {
            beginAttempt()
            val result = execute()
            promise.resolve(result)
        } catch (e: Throwable) {
            e.printStackTrace()
            promise.resolve(false)
        }

    }

    abstract fun execute(): Boolean

    fun showMessage(stringResource: Int) {
        JobManager.runMain { showToast(this, stringResource) }
    }

    protected fun stop() {
        VideoController2.getMachine(context).transitionTo(VideoState.STOPPING_VIDEO)
    }

    /**
     * A failed result clears succeeded. A passing result still returns false while stopping, but
     * without marking failure.
     */
    protected fun check(what: String, result: Boolean): Boolean {

        if (!result)
            succeeded = false

        return result && !isStopping
    }

}
