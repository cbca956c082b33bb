/*
 * Maps each satellite status to a list of entries tagged with the session UUID and the current
 * time. It emits null when no session is active.
 */
package org.weltalin.android_sdk

import android.location.GnssStatus

import kotlinx.coroutines.flow.FlowCollector

import org.weltalin.android_sdk.data.GnssStatusData

class GnssStatusMapCollector(private val collector: FlowCollector<List<GnssStatusData>?>,
    private val sdk: WeltalinSdk)
    : FlowCollector<GnssStatus> {
    override suspend fun emit(value: GnssStatus) {
        collector.emit(sdk.sessionUUID?.let{ GnssStatusData.getList(it,
            System.currentTimeMillis(),value)  })
    }

}
