package org.weltalin.android_sdk

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import org.weltalin.android_sdk.util.log

/**
 * Only logs the outcome of starting BLE advertising. Failures are logged as the raw error code.
 */
internal class BeaconAdvertiseCallback : AdvertiseCallback() {
    override fun onStartFailure(errorCode: Int) {
        super.onStartFailure(errorCode)
        log("NEARBY: BLE Advertisement start failure: $errorCode")
    }

    override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
        super.onStartSuccess(settingsInEffect)
        log("NEARBY: BLE Advertisement start success")
    }
}
