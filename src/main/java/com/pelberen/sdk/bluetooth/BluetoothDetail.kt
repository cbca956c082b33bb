/*
 * Holds one device's name, MAC address, signal strength and BLE or Classic type.
 */
package com.pelberen.sdk.bluetooth

/** Bluetooth device details */
data class BluetoothDetail(
    val name: String,
    val macAddress: String,
    val rssi: Int,
    val deviceType: DeviceType
) {
    enum class DeviceType {
        BLE,
        CLASSIC
    }
}
