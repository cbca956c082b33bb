/*
 * Passes each reported Bluetooth device unchanged into the sdk memory's bluetooth slot.
 */
package org.weltalin.android_sdk

import org.weltalin.android_sdk.data.BTDevice

internal class BluetoothRecorder(private val sdk: WeltalinSdk) {

    suspend operator fun invoke(btDevice: BTDevice) {
        sdk.memory.bluetooth.put(btDevice)
    }
}
