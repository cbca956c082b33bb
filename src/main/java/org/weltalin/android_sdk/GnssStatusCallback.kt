/*
 * Forwards each satellite status update from the platform callback into a coroutine producer
 * channel without suspending.
 */
package org.weltalin.android_sdk

import android.location.GnssStatus

import kotlinx.coroutines.channels.ProducerScope

class GnssStatusCallback(scope: ProducerScope<GnssStatus>): GnssStatus.Callback() {

    private val scope = scope

    override fun onSatelliteStatusChanged(status: GnssStatus) {
        scope.trySend(status)
    }
}
