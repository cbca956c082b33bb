/*
 * Exposes raw GNSS measurement events as a flow of measurement lists. Each collection subscribes
 * upstream through a mapping collector that reads the SDK's session.
 */
package org.weltalin.android_sdk

import android.location.GnssMeasurementsEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import org.weltalin.android_sdk.data.GnssMeasurement

class GnssMeasurementsFlow(private val upstream : Flow<GnssMeasurementsEvent>,
                           private val sdk: WeltalinSdk)
                           : Flow<List<GnssMeasurement>?> {
    /**
     * Each call collects the upstream flow afresh, with a new mapping collector wrapped around the
     * given collector.
     */
    override suspend fun collect(collector: FlowCollector<List<GnssMeasurement>?>) {
        return upstream.collect (GnssMeasurementsMapCollector(collector,sdk) )
    }

}
