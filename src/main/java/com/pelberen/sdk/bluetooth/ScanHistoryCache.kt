package com.pelberen.sdk.bluetooth

import java.util.ArrayDeque

/**
 * Cache for Bluetooth device history.
 * Tracks recent scans and aggregates devices across them by MAC address.
 */
class ScanHistoryCache(private val cacheSize: Int = 2) {

    /** Bluetooth device scan history */
    private val _cache = ArrayDeque<List<BluetoothDetail>>()
    /**
     * Newest scan comes first, because addScan inserts at the head.
     */
    private val snapshot: List<BluetoothDetail> get() = _cache.flatten()

    /** Aggregate bluetooth results across cache */
    private fun aggregateResults(): List<BluetoothCacheResult> {
        // Grouping ignores MAC case. With newest first, last() takes name and type from the oldest
        // scan holding the device. The RSSI average truncates toward zero: -60 and -65 give -62.
        return snapshot
            .groupBy { it.macAddress.lowercase() }
            .map { (macAddr, deviceList) ->
                BluetoothCacheResult(
                    name = deviceList.last().name,
                    macAddress = macAddr,
                    rssiAverage = deviceList.map { it.rssi }.average().toInt(),
                    deviceType = deviceList.last().deviceType
                )
            }
    }

    /** Add scan results to the cache, removing oldest if at capacity */
    @Synchronized
    fun addScan(scanResults: List<BluetoothDetail>) {
        // Remove oldest entries if at capacity
        while (_cache.size >= cacheSize) {
            // Evicts from the tail, the oldest scan, so with cacheSize 2 a third scan drops the
            // first.
            _cache.pollLast()
        }
        _cache.addFirst(scanResults)
    }

    /** Get aggregated results across all cached scans */
    @Synchronized
    fun getAggregatedResults(): List<BluetoothCacheResult> {
        return aggregateResults()
    }
}
