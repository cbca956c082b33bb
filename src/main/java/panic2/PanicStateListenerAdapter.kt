/*
 * Gives every PanicStateListener callback an empty body, so a subclass overrides only the events
 * it needs. Any callback it leaves alone does nothing when invoked.
 */
package panic2

import com.calvelia.nfresponder.apis.model.panic.PanicState

abstract class PanicStateListenerAdapter : PanicStateListener {
    override fun onBeforeStateChange(oldState: PanicState) {}
    override fun onAfterStateChange(oldState: PanicState) {}
    override fun onStateChanged(oldState: PanicState, newState: PanicState) {}
    override fun onFailureCountBound(
        failureCount: Int,
        boundForState: PanicState
    ) {}

    override fun onReset() {}
    override fun onIncidentChanged(incidentId: Long) {}
    override fun onStateExited(oldState: PanicState) {}
}
