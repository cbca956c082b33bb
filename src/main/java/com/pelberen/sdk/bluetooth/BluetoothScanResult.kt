package com.pelberen.sdk.bluetooth

/** Devices found in one Bluetooth scan cycle, aggregated over the recent cycles. */
class BluetoothScanResult(bluetoothDetails: List<BluetoothDetail>) {
    val details: List<BluetoothDetail> = bluetoothDetails
}
