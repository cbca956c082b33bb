/*
 * Listener that pushes every new location fix into a coroutine producer channel. Provider enable,
 * disable and status callbacks are only logged.
 */
package org.weltalin.android_sdk

import android.location.Location
import android.location.LocationListener
import android.os.Bundle

import kotlinx.coroutines.channels.ProducerScope

import org.weltalin.android_sdk.util.log

class GpsLocationListener(scope : ProducerScope<Location>): LocationListener {

    private val scope = scope
    override fun onLocationChanged(location: Location) {
        log("IN GPS LOCATION LISTENER")
        // trySend does not suspend the listener callback; if the channel is full or closed, the
        // fix is lost.
        scope.trySend(location)
    }

    override fun onProviderDisabled(provider: String) {
        log("GPS LOCATION: PROVIDER DISABLED> "+provider)
    }

    override fun onProviderEnabled(provider: String) {
        log("GPS LOCATION: PROVIDER ENABLED> "+provider)
    }

    /**
     * Overridden only for logging; the annotation mirrors the platform's deprecation of this
     * callback.
     */
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        log("GPS LOCATION: STATUS CHANGED> "+provider+" - "+status)
    }

}
