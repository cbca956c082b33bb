package org.weltalin.android_sdk

import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.weltalin.android_sdk.data.LocationData

internal class FusedLocationMapFlow(
    private val sourceFlow: Flow<LocationResult>,
    private val sdk: WeltalinSdk
) :
    Flow< @JvmSuppressWildcards List<LocationData>? > {
    /**
     * The cast only removes the wildcard annotation from the collector type.
     * FusedLocationCollector maps each LocationResult.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector< @JvmSuppressWildcards List<LocationData>? >) =
        sourceFlow
            .collect(
                FusedLocationCollector(collector as FlowCollector<List<LocationData>?>, sdk)
            )
}
