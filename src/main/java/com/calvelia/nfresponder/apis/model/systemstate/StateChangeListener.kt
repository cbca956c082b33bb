package com.calvelia.nfresponder.apis.model.systemstate

/**
 * Receives StateChangeEvent and StateApplyFails from SystemStateRegistrar, called synchronously on
 * the dispatching thread.
 */
interface StateChangeListener {
    /**
     * This is called to notify observer of a system state change.
     *
     * @param source the object that made this event call.
     * @param eventName the type of event dispatched.
     * @param workStatus the updated work status.
     * @param preparednessLevel the updated preparedness level.
     */
    fun onStateChanged(
        source: Any,
        eventName: String,
        workStatus: SystemState.WorkStatus,
        preparednessLevel: SystemState.PreparednessLevel
    )
}
