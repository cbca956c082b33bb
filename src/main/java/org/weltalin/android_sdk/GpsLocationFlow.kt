/*
 * Turns raw location fixes into a flow of GPS data, handing each collection to a collector that
 * attaches the current session.
 */
package org.weltalin.android_sdk

import android.location.Location

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import org.weltalin.android_sdk.data.GpsData

class GpsLocationFlow(private val upstream : Flow<Location>, private val sdk: WeltalinSdk)
    : Flow<GpsData?> {
    override suspend fun collect(collector: FlowCollector<GpsData?>) {
        return upstream.collect (GpsLocationMapCollector(collector,sdk) )
    }

}
