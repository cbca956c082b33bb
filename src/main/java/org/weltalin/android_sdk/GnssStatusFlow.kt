/*
 * Exposes raw satellite status updates as a flow of status data lists. Each collection subscribes
 * upstream through a mapping collector bound to the SDK.
 */
package org.weltalin.android_sdk

import android.location.GnssStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import org.weltalin.android_sdk.data.GnssStatusData

class GnssStatusFlow(private val upstream : Flow<GnssStatus>, private val sdk: WeltalinSdk)
    : Flow<List<GnssStatusData>?> {
    override suspend fun collect(collector: FlowCollector<List<GnssStatusData>?>) {
        return upstream.collect ( GnssStatusMapCollector(collector,sdk)  )
    }

}
