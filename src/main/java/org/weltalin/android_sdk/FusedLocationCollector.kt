package org.weltalin.android_sdk

import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.flow.FlowCollector
import org.weltalin.android_sdk.data.LocationData

internal class FusedLocationCollector(
    private val collector: FlowCollector< @JvmSuppressWildcards List<LocationData>? >,
    private val sdk: WeltalinSdk
) :
    FlowCollector<LocationResult> {
    /**
     * When no session is set, this emits a null list instead of skipping, so downstream still gets
     * one value per result.
     */
    override suspend fun emit(value: LocationResult) {
        collector.emit(
            sdk.sessionUUID?.let { s ->
                value.locations.map { l -> LocationData(s, l) }
            }
        )
    }
}
