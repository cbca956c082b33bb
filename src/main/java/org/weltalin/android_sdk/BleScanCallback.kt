package org.weltalin.android_sdk

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import kotlinx.coroutines.channels.ProducerScope
import org.weltalin.android_sdk.data.NearbyDevice
import org.weltalin.android_sdk.util.log

internal class BleScanCallback(
    private val sdk: WeltalinSdk,
    private val producerScope: ProducerScope<NearbyDevice>
) : ScanCallback() {
    /**
     * Null results and results seen while no session is set are dropped. The rest are logged and
     * sent without suspending.
     */
    override fun onScanResult(callbackType: Int, result: ScanResult?) {
        (result?.let { r ->
            sdk.sessionUUID?.let { s ->
                val nearbyDevice = NearbyDevice(s, r)
                log("NEARBY: $nearbyDevice")
                producerScope.trySend(nearbyDevice)
            }
        })
    }
}
