/*
 * Turns each GNSS measurements event into a list of measurements stamped with the current session
 * UUID and wall-clock time, then passes it downstream.
 */
package org.weltalin.android_sdk

import android.location.GnssMeasurementsEvent

import kotlinx.coroutines.flow.FlowCollector

import org.weltalin.android_sdk.data.GnssMeasurement

class GnssMeasurementsMapCollector(private val collector: FlowCollector<List<GnssMeasurement>?>,
    private val sdk: WeltalinSdk)
    : FlowCollector<GnssMeasurementsEvent> {
    override suspend fun emit(value: GnssMeasurementsEvent) {
        // With no active session, null is emitted instead of a list, so downstream still sees one
        // item per event.
        collector.emit(sdk.sessionUUID?.let{ GnssMeasurement.getList(it,
            System.currentTimeMillis(),value) })
    }
}
