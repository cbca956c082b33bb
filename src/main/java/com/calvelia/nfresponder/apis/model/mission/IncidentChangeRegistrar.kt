package com.calvelia.nfresponder.apis.model.mission

import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import com.calvelia.nfresponder.apis.utils.callbacks.WeakRegister

/**
 * A method registers a client to be called back whenever an incident undergoes
 * a few changes
 */
class IncidentChangeRegistrar :
    WeakRegister<IncidentChangeRegistrar.OnIncidentChangeListener>(false) {
    /**
     * Receives both event kinds, because register subscribes each listener under every Event name.
     */
    interface OnIncidentChangeListener {
        fun onIncidentChanged(eventType: Event, incidentId: Long, statusId: Int)
    }

    enum class Event {
        NATIVE_INCIDENT_CHANGE, NATIVE_INCIDENT_CLOSE
    }

    companion object ListenerHub {

        /** notify all listeners of given event type about given incident id */
        @JvmStatic
        fun dispatch(eventType: Event, incidentId: Long, statusId: Int) {
            // Listeners are kept per event name, so only those registered under this event's name
            // are called.
            for (listener in registrar.getCallees(eventType.name)) {
                try {
                    listener.onIncidentChanged(eventType, incidentId, statusId)
                } catch (t: Throwable) {
                    // a failing listener must not keep the others from being notified
                }
            }
        }

        /** register listeners for the whole event subset */
        @JvmStatic
        fun register(onIncidentChangeListener: OnIncidentChangeListener) {
            // Subscribes the same listener under every event name, so it gets both
            // NATIVE_INCIDENT_CHANGE and NATIVE_INCIDENT_CLOSE.
            for (eventType in Event.values())
                registrar.register(eventType.name, onIncidentChangeListener)
        }

        /** unregister listeners for the whole event subset */
        @JvmStatic
        fun unregister(onIncidentChangedListener: OnIncidentChangeListener) {
            for (eventType in Event.values())
                registrar.unregister(eventType.name, onIncidentChangedListener)
        }

        /**
         * Each access looks up the one named instance in CallbackRegistry, so dispatch, register
         * and unregister all share a single registrar.
         */
        @get:Synchronized
        private val registrar: IncidentChangeRegistrar
            get() = CallbackRegistry.getInstance()
            .getOrCreate("IncidentChangedRegistrar", IncidentChangeRegistrar::class.java) as IncidentChangeRegistrar

    }
}
