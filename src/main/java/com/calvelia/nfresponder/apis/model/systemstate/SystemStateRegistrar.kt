package com.calvelia.nfresponder.apis.model.systemstate

import com.calvelia.nfresponder.apis.utils.callbacks.WeakRegister

class SystemStateRegistrar : WeakRegister<StateChangeListener>() {
    /**
     * Given an event name, and system work status, and system preparedness level, notifies listeners to the event.
     *
     * @param eventName the dispatched event name.
     * @param initiator the object that initiated this event call.
     * @param workStatus the current/updated system work status.
     * @param preparednessLevel the current/updated system preparedness level.
     */
    fun dispatchStateChanged(
        eventName: String,
        initiator: Any,
        workStatus: SystemState.WorkStatus,
        preparednessLevel: SystemState.PreparednessLevel
    ) {
        // Only callees registered under eventName are called, synchronously on the caller's
        // thread; initiator is passed through as source.
        for (listener in getCallees(eventName)) {
            listener.onStateChanged(initiator, eventName, workStatus, preparednessLevel)
        }
    }
}
