/*
 * Callbacks through which a listener hears about PanicState transitions, failure counts bound to a
 * state, resets, incident changes and state exits.
 */
package panic2

import com.calvelia.nfresponder.apis.model.panic.PanicState

interface PanicStateListener {
    fun onBeforeStateChange(oldState: PanicState)

    fun onAfterStateChange(oldState: PanicState)

    fun onStateChanged(oldState: PanicState, newState: PanicState)

    fun onFailureCountBound(failureCount: Int, boundForState: PanicState)

    fun onReset()

    fun onIncidentChanged(incidentId: Long)

    fun onStateExited(oldState: PanicState)
}
