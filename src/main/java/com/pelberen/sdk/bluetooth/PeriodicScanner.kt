package com.pelberen.sdk.bluetooth

import android.os.Handler

/**
 * Runs a scan cycle on the scanner's handler right away and then every intervalSeconds, until
 * stop() is called.
 */
class PeriodicScanner(
    private val scanner: BluetoothLocationScanner,
    private val handler: Handler,
    private val intervalSeconds: Int
) {
    @Volatile
    private var running = true

    private val scanTask = object : Runnable {
        override fun run() {
            if (!running) return
            scanner.startScan()
            handler.postDelayed(this, intervalSeconds.coerceAtLeast(1) * 1000L)
        }
    }

    init {
        handler.post(scanTask)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(scanTask)
    }
}
