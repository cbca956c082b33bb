package org.weltalin.android_sdk

import android.bluetooth.BluetoothDevice

interface RemoteCallback {
    fun onLocationUpdate(lat: Double, lng: Double)
    /**
     * newState is a BluetoothProfile connection state such as STATE_CONNECTED.
     */
    fun onConnectionStateChange(device: BluetoothDevice, newState: Int)
}
