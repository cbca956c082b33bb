package com.calvelia.nfresponder.apis.lifecycle

import android.content.Context
import android.os.Bundle
import app.concurrency.ManagedScope
import app.lifecycle2.SequenceFactory
import app.secure.storage.PreferenceStore
import androidx.work.WorkManager
import com.calvelia.nfresponder.apis.lifecycle.sequences.LogoutSequence
import com.calvelia.nfresponder.apis.lifecycle.sequences.NoOpSequence
import com.calvelia.nfresponder.apis.lifecycle.sequences.Sequence
import com.calvelia.nfresponder.apis.lifecycle.sequences.SequenceState
import com.calvelia.nfresponder.apis.lifecycle.sequences.SequenceType
import com.calvelia.nfresponder.apis.lifecycle.sequences.SetupSequence
import com.calvelia.nfresponder.apis.lifecycle.sequences.ShellRestartSequence
import com.calvelia.nfresponder.apis.model.communication.CommunicationMonitor
import com.calvelia.nfresponder.apis.model.communication.ConnectivityStatus
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.ui.screens.navigators.Navigators
import com.calvelia.nfresponder.apis.utils.callbacks.SubscriberRegistry
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.threading.Stopwatch
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ConcurrentSkipListSet

/**
 * Orchestrates [Sequence] execution and acts as the facade for accessing LifeCycleShell functionality.
 *
 * Manages the lifecycle of all sequences, tracks their completion state, and provides
 * registries for sequence status listeners.
 *
 * This singleton is the central hub for registering listeners and initiating sequences
 * throughout the application lifecycle, including boot, setup, and shutdown flows.
 */
class LifeCycleShell private constructor() {
    private val registrar = LifeCycleRegistrar()
    val stateListeners: StateListeners = StateListeners()
    private val retryQueue: ConcurrentLinkedQueue<Sequence> = ConcurrentLinkedQueue()
    private val completedTypes: ConcurrentSkipListSet<SequenceType> = ConcurrentSkipListSet()
    private val connectivityListener = object : CommunicationMonitor.StatusListener {
        override fun onNetworkConnectivityChange(status: ConnectivityStatus) {
            if (status == ConnectivityStatus.INTERNET_REACHABLE) {
                retryAllFailedSequences()
            }
        }
    }
    private val sequenceStates: SequenceStateStore = SequenceStateStore(::onSequenceStateChange)

    init {
        CommunicationMonitor.registerStatusListener(connectivityListener)
        // Starts from empty stores. The connectivity listener is added once per shell instance.
        resetState()
    }

    /**
     * Atomic store for sequence lifecycle states.
     *
     * Tracks the current state of each sequence type and supports conditional state transitions
     * that only apply if the current state matches one of the provided conditions.
     */
    class SequenceStateStore(private val onStateChange: (SequenceType, SequenceState) -> Unit) {
        private val states: ConcurrentHashMap<SequenceType, SequenceState> = ConcurrentHashMap()

        fun clear() {
            states.clear()
        }

        /**
         * Synchronized so the state check and the write happen as one step. Two callers racing to
         * move a type to STARTING cannot both succeed.
         */
        @Synchronized
        fun setStateIfAllowed(
            type: SequenceType,
            state: SequenceState,
            onlyIfInStates: Array<out SequenceState>? = null
        ): Boolean {
            // A null or empty onlyIfInStates makes the transition unconditional. getState records
            // NOT_STARTED for an unseen type, so a first check compares against NOT_STARTED.
            if (onlyIfInStates?.isNotEmpty() == true && getState(type) !in onlyIfInStates) {
                return false // State transition not allowed
            }
            states[type] = state
            onStateChange(type, state)
            return true
        }

        fun getState(type: SequenceType): SequenceState {
            // putIfAbsent returns null when it has just inserted NOT_STARTED, which is why the
            // fallback repeats that value.
            return states.putIfAbsent(type, SequenceState.NOT_STARTED)
                ?: SequenceState.NOT_STARTED
        }
    }

    /**
     * Registry for sequence state listeners.
     *
     * Allows code to register callbacks that fire when a sequence changes state.
     */
    class StateListeners
        : SubscriberRegistry<(SequenceType, SequenceState, Boolean) -> Unit>() {
        fun notifyListeners(
            sequenceType: SequenceType,
            state: SequenceState,
            completed: Boolean
        ) {
            for (listener in getCallbacks()) {
                listener(sequenceType, state, completed)
            }
        }
    }

    /**
     * Creates a sequence using the sequence factory.
     */
    @Synchronized
    fun createSequence(context: Context, type: SequenceType): Sequence {
        // Any exception from the factory yields a NoOpSequence, so callers always receive a
        // sequence to run.
        return try {
            SequenceFactory.createSequence(context, type)
        } catch (unexpected: Exception) {
            NoOpSequence(context, type)
        }
    }

    /**
     * Resets all internal lifecycle state, listeners, and queues.
     */
    fun resetState() {
        registrar.clear()
        stateListeners.clearAll()
        completedTypes.clear()
        retryQueue.clear()
        sequenceStates.clear()
    }

    /**
     * Runs a sequence with the provided parameters.
     */
    fun runSequenceWithParams(
        context: Context,
        type: SequenceType,
        parameters: Bundle = Bundle()
    ) {
        val sequence = createSequence(context, type)
        sequence.extras = parameters

        runSequence(sequence)
    }

    /**
     * Asynchronously runs a sequence.
     */
    fun runSequence(sequence: Sequence) {
        // The tag is the runtime class's simple name, not the type.
        sequence.tag = sequence.javaClass.simpleName
        sequenceScope.launch {
            runSequenceInternal(sequence)
        }
    }

    /**
     * Checks whether a sequence of this type has not yet completed successfully.
     */
    @Synchronized
    fun isNotCompleted(type: SequenceType): Boolean = type !in completedTypes

    /**
     * Initiates a logout sequence.
     */
    fun logout(context: Context, byKickOut: Boolean, verbatimReason: String) {
        // The filter is switched first so that, from here on, only LOGOUT sequences pass.
        // Listeners are cleared before the completion listener is added, so that listener is the
        // only one left to hear the logout finish.
        activeFilter = logoutFilter

        stateListeners.clearAll()

        val logoutParams = Bundle()
        logoutParams.putBoolean(LOGOUT_KICK, byKickOut)
        logoutParams.putString(LOGOUT_REASON, verbatimReason)
        loadState(logoutParams)

        addCompletionListener(SequenceType.LOGOUT) {
            finishLogout(byKickOut, context, logoutParams)
        }

        val appContext = context.applicationContext
        runSequenceWithParams(appContext, SequenceType.LOGOUT, logoutParams)
    }

    private fun finishLogout(kickedOut: Boolean, context: Context, logoutParams: Bundle) {
        startLoginScreen(kickedOut, context)

        // The registrar task is awaited before resetState clears the registrar, listeners and
        // retry queue.
        val saveJob = saveState(logoutParams)
        saveJob.await()

        resetState()

        // Until setup finishes again, regaining connectivity no longer drains the retry queue.
        CommunicationMonitor.unregisterStatusListener(connectivityListener)

        WorkManager.getInstance(context).cancelAllWork()
    }

    private fun startLoginScreen(kickedOut: Boolean, context: Context) {
        launchOnMain {
            try {
                if (kickedOut) Navigators.startLogin(context, "ShowKickedAwayMessage")
                else Navigators.startLogin(context)
            } catch (unexpected: Exception) {
                // navigation failures are ignored
            }
        }
    }

    private fun onSequenceStateChange(type: SequenceType, state: SequenceState) {
        sequenceScope.launch {
            // finishedStates includes FAILED, so completion listeners also fire on a retriable
            // failure.
            stateListeners.notifyListeners(type, state, state in finishedStates)
        }
    }

    private fun retryAllFailedSequences() {
        sequenceScope.launch {
            val retried = mutableSetOf<SequenceType>()
            var seq: Sequence?
            do {
                seq = retryQueue.poll()
                // Within one drain, each type runs once. Further queued sequences of that type are
                // polled and dropped, not requeued.
                if (seq != null && retried.add(seq.type)) {
                    runSequence(seq)
                }
            } while (seq != null)
        }
    }

    private suspend fun runSequenceInternal(sequence: Sequence) {
        sequence.javaClass.let {
            val lifeCycleStopWatch = Stopwatch()
        }

        // Outside logout, a filtered-out sequence is queued to run again on the next
        // INTERNET_REACHABLE or once SETUP finishes. If its type is not BOOT, SETUP or LOGOUT,
        // SETUP is started to move toward a filter that lets it through.
        if (activeFilter.isFilteredOut(sequence)) {
            if (!matchesRegistrar()) {
                retryQueue.add(sequence)
            }

            if (!matchesRegistrar() && !isAllowedDuringSetup(sequence)) {
                // launch initial setup to recover
                val setupType = SequenceType.SETUP
                if (isNotCompleted(setupType)) {
                    val appContext = sequence.context.applicationContext
                    if (isNotCompleted(setupType)) {
                        val setupSequence = createSequence(appContext, setupType)
                        runSequence(setupSequence)
                    }
                }
            }

            return // skip this run as logging out or otherwise filtered
        }

        val type = sequence.type
        // BOOT and SETUP run again only after a plain FAILED. Once FINISHED they are skipped here,
        // while other types may still rerun after FINISHED.
        if (type in startupTypes) {
            if (sequenceStates.getState(type) !in setOf(
                    SequenceState.NOT_STARTED,
                    SequenceState.FAILED
                )
            ) {
                return // skip this run unless retrying
            }
        }

        // Only one run per type gets past this point, because STARTING and RUNNING are not allowed
        // sources. FAILED_AND_DONT_TRY_SUCH_AGAIN also blocks the type until the state store is
        // cleared.
        if (!sequenceStates.setStateIfAllowed(
                type, SequenceState.STARTING,
                onlyIfInStates = arrayOf(
                    SequenceState.NOT_STARTED,
                    SequenceState.FINISHED,
                    SequenceState.FAILED
                )
            )
        ) {
            return // already starting or running, or must not be retried
        }

        try {
            sequenceStates.setStateIfAllowed(type, SequenceState.RUNNING)

            sequence.execute()

            // The filter changes only after a successful execute, so a failed logout or setup
            // leaves the previous filter in place. After a shell restart, every type passes only
            // if SETUP has reached FINISHED.
            activeFilter = when (sequence) {
                is LogoutSequence -> bootOrSetupFilter
                is ShellRestartSequence -> if (isSetupFinished) allTypesFilter else setupFilter
                is SetupSequence -> allTypesFilter
                else -> allTypesFilter
            }

            sequenceStates.setStateIfAllowed(type, SequenceState.FINISHED)

            completedTypes.add(type)
            // What the setup filter held back (queued above) runs now that every type passes.
            if (sequence is SetupSequence) {
                CommunicationMonitor.unregisterStatusListener(connectivityListener)
                CommunicationMonitor.registerStatusListener(connectivityListener)
                retryAllFailedSequences()
            }

        } catch (throwable: Throwable) {
            // RETRIABLE queues this same instance for the next connectivity change.
            // MAY_RETRY_SIMILAR only marks FAILED, so the type runs again only when a new run is
            // requested.
            if (throwable is Sequence.SequenceFaultException) {
                val state: SequenceState = when (throwable.prognosis) {
                    Sequence.FaultPrognosis.RETRIABLE -> {
                        retryQueue.add(sequence)
                        SequenceState.FAILED
                    }

                    Sequence.FaultPrognosis.MAY_RETRY_SIMILAR -> SequenceState.FAILED

                    Sequence.FaultPrognosis.NEVER_RETRY_SUCH_SEQUENCES ->
                        SequenceState.FAILED_AND_DONT_TRY_SUCH_AGAIN
                }

                sequenceStates.setStateIfAllowed(type, state)
            } else {
                sequenceStates.setStateIfAllowed(type, SequenceState.FAILED)
            }
        } finally {
            try {
                sequence.onStart() // runs after both success and failure
            } catch (exception: Throwable) {
                // failures here are ignored
            }
        }
    }

    private val isSetupFinished: Boolean
        get() = sequenceStates.getState(SequenceType.SETUP) ==
                SequenceState.FINISHED

    companion object {
        private val sequenceScope = ManagedScope(ManagedScope.Default.editWith("LifeCycle"))

        private class SequenceFilter(private val allowedTypes: Set<SequenceType>) {
            constructor(vararg seqTypes: SequenceType) : this(seqTypes.toSet())

            fun isFilteredOut(sequence: Sequence): Boolean =
                sequence.type !in allowedTypes

            override fun toString(): String {
                val listedTypes = allowedTypes.joinToString(", ")
                return "[$listedTypes]"
            }
        }

        private val bootOrSetupFilter = SequenceFilter(
            SequenceType.BOOT, SequenceType.SETUP
        )

        private val setupFilter = SequenceFilter(
            SequenceType.SETUP
        )

        private val logoutFilter = SequenceFilter(
            SequenceType.LOGOUT
        )

        /**
         * Built from values(), so every SequenceType passes this filter.
         */
        private val allTypesFilter = SequenceFilter(SequenceType.values().toSet())

        @Volatile
        private var activeFilter = allTypesFilter

        /**
         * Checks if a logout sequence is currently active.
         */
        fun matchesRegistrar(): Boolean = (activeFilter == logoutFilter)

        /**
         * Verifies whether the user has completed the basic app setup.
         */
        fun isSetupComplete(context: Context): Boolean {
            val config = ConfigurationStore.restoreAndGet(context)
            // All three conditions are required. A missing EULA flag counts as not accepted.
            return config.getServerDetails().isValid &&
                    config.userDetails.isValid &&
                    PreferenceStore.getBoolean(
                        context, STORE_EULA_ACCEPTED, false
                    )
        }

        private fun loadState(fromBundle: Bundle): LifeCycleRegistrar.CompletionLatch {
            return getRegistrar().notifyStarting(fromBundle)
        }

        private fun saveState(toBundle: Bundle): LifeCycleRegistrar.CompletionLatch {
            return getRegistrar().notifyShutdownComplete(toBundle)
        }

        /**
         * Kotlin's default lazy is synchronized, so only one shell is ever created.
         */
        private val instanceLazy: Lazy<LifeCycleShell> = lazy(::createInstance)
        private fun createInstance() = LifeCycleShell()

        fun getShell(): LifeCycleShell = instanceLazy.value

        fun getRegistrar(): LifeCycleRegistrar = getShell().registrar

        /**
         * Adds a listener that is invoked once a sequence of the given type reaches a final state.
         */
        fun addCompletionListener(sequenceType: SequenceType, callback: () -> Unit): String =
            getShell().stateListeners.subscribe { type, _, isFinished ->
                if (isFinished && type == sequenceType)
                    callback()
            }

        private const val STORE_EULA_ACCEPTED = "UserAcceptedEula"
        private const val LOGOUT_KICK = "KickedOut"
        private const val LOGOUT_REASON = "LogoutReason"

        private val startupTypes = setOf(
            SequenceType.BOOT,
            SequenceType.SETUP
        )

        private val nonRetryTypes = setOf(
            SequenceType.BOOT,
            SequenceType.SETUP,
            SequenceType.LOGOUT
        )

        private val finishedStates = setOf(
            SequenceState.FINISHED,
            SequenceState.FAILED_AND_DONT_TRY_SUCH_AGAIN,
            SequenceState.FAILED
        )

        private fun isAllowedDuringSetup(sequence: Sequence): Boolean =
            sequence.type in nonRetryTypes
    }
}
