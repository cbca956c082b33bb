/*
 * Wraps each location fix in GPS data tagged with the session UUID. It emits null when no session
 * is active.
 */
package org.weltalin.android_sdk

import android.location.Location

import kotlinx.coroutines.flow.FlowCollector

import org.weltalin.android_sdk.data.GpsData

class GpsLocationMapCollector(private val collector: FlowCollector<GpsData?>,
    private val sdk: WeltalinSdk)
    : FlowCollector<Location> {
    override suspend fun emit(value: Location) {
        collector.emit(sdk.sessionUUID?.let{ GpsData(it,value) })
    }
}
