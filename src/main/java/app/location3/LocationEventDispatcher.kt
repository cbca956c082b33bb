/*
 * Passes location events to registered listeners. Each listener is filed under two event keys, one
 * for each callback, and each notify method calls only the listeners returned for its own key.
 */
package app.location3

import android.location.Location
import com.calvelia.nfresponder.apis.utils.callbacks.WeakRegister

class LocationEventDispatcher : WeakRegister<LocationListener2>() {
    companion object {
        private const val EV_LOCATION = "LocationReadoutEvent"
        private const val EV_LOCATION_SEND = "LocationSendEvent"
    }

    fun notifyLocationReadout(location: Location) {
        getCallees(EV_LOCATION).forEach { it.onLocation(location) }
    }

    fun notifyLocationReported(location: Location) {
        getCallees(EV_LOCATION_SEND).forEach { it.onLocationReported(location) }
    }


    /**
     * A listener always gets both callbacks, so removeListener has to unregister it from both
     * keys.
     */
    fun addListener(listener: LocationListener2) {
        register(EV_LOCATION, listener)
        register(EV_LOCATION_SEND, listener)
    }
    fun removeListener(listener: LocationListener2) {
        unregister(EV_LOCATION, listener)
        unregister(EV_LOCATION_SEND, listener)
    }
}
