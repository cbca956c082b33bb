package com.pelberen.sdk.bluetooth

/** Data class for aggregated bluetooth device scan result across multiple cache scans */
data class BluetoothCacheResult(
    val name: String,
    val macAddress: String,
    val rssiAverage: Int,
    val deviceType: BluetoothDetail.DeviceType
) {
    /**
     * The averaged RSSI goes into rssi, so callers see a plain single-scan detail.
     */
    fun toBluetoothDetail(): BluetoothDetail = BluetoothDetail(
        name = this.name,
        macAddress = this.macAddress,
        rssi = this.rssiAverage,
        deviceType = this.deviceType
    )
}
