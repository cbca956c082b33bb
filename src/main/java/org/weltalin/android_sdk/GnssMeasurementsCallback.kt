/*
 * Forwards each GNSS measurements event from the platform callback into a coroutine producer
 * channel.
 */
package org.weltalin.android_sdk

import android.location.GnssMeasurementsEvent

import kotlinx.coroutines.channels.ProducerScope

class GnssMeasurementsCallback(scope: ProducerScope<GnssMeasurementsEvent>):
    GnssMeasurementsEvent.Callback() {

    private val scope = scope
    override fun onGnssMeasurementsReceived
        (event: GnssMeasurementsEvent) {
        // trySend never suspends on the callback thread; if the channel is full or closed, the
        // event is dropped.
        scope.trySend(event)
    }

}
