package org.weltalin.android_sdk

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.channels.ProducerScope
import org.weltalin.android_sdk.util.log

internal class FusedLocationCallback(private val producerScope: ProducerScope<LocationResult>) :
    LocationCallback() {
    override fun onLocationResult(loc: LocationResult) {

        log("IN LOCATION RESULT! (${loc.locations.size})")
        loc.locations.forEachIndexed { i, l ->
            log("IN LOCATION RESULT: ($i) ${l.latitude}, ${l.longitude}, ${l.accuracy}")
        }

        // Logs every fix, then sends the whole result without suspending. A result the channel
        // refuses is lost.
        producerScope.trySend(loc)
    }
}
