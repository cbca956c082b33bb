package org.weltalin.android_sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

private fun log(msg: String) = org.weltalin.android_sdk.util.log("WifiScanService: $msg")

private fun ttime(t: Long) =
    DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
        .format(LocalDateTime.ofInstant(Instant.ofEpochMilli(t), ZoneId.systemDefault()))

/**
 * failsafeTimeout is in milliseconds, so the default 60_000 is 60 s.
 */
fun wifiScanFlow2(
    context: Context,
    wifiManager: WifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager,
    failsafeTimeout: Long = 60_000
): Flow<List<ScanResult>> = callbackFlow {

    // Holds at most one failsafe loop; each request cancels the previous one before launching a
    // new one.
    var scanTimeoutJob: Job? = null
    var lastStartScanTime = System.currentTimeMillis()


    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) wifiManager.isScanThrottleEnabled
    // false ==  apps can scan as often as desired
    // true  == limit scanning frequency for apps to four times per 2-minute period
    val requestScan = { reason: String ->
        log("REQUESTING SCAN: $reason")

        /* makes a best-effort to initiate a new Wi-Fi scan; the result tells whether the request was accepted.
           New results arrive via the SCAN_RESULTS_AVAILABLE_ACTION broadcast. */
        lastStartScanTime = System.currentTimeMillis()
        val result = wifiManager.startScan()
        log("SCAN REQUESTED: $result at ${ttime(lastStartScanTime)}")


        /* reset the timeout */
        scanTimeoutJob?.cancel()
        scanTimeoutJob = launch {
            /* wait for the timeout, then keep requesting scans at that interval */
            if (!isActive) return@launch
            delay(failsafeTimeout)
            // Repeats every failsafeTimeout until cancelled; a cancelled delay ends the loop.
            while (true) {
                log("FAILSAFE TRIGGERED: No scan results in 60s, requesting scan again")
                lastStartScanTime = System.currentTimeMillis()
                val failsafeResult = wifiManager.startScan()
                log("FAILSAFE SCAN REQUESTED: $failsafeResult at ${ttime(lastStartScanTime)}")
                if (!isActive) return@launch
                delay(failsafeTimeout)
            }
        }
    }


    /* forward scan results into the flow */
    val wifiScanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) {
                log("SCAN RESULTS INTENT: $intent")
                val extras = intent.extras?.keySet()?.joinToString(", ") { key ->
                    "$key=${intent.extras?.get(key)}"
                }
                log("EXTRAS: $extras")
                val success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
                log("RECEIVED SCAN RESULTS: updated = $success")
                // Only updated results are sent, because a false EXTRA_RESULTS_UPDATED means the
                // cached list is stale. trySend does not suspend and drops the list if the buffer
                // is full or the flow is closed.
                if (success) trySend(wifiManager.scanResults)
            }
        }
    }
    // The first scan is requested once the receiver is registered.
    context.registerReceiver(
        wifiScanReceiver,IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
    )
    requestScan("initial scan")


    // Keeps the flow open until the collector cancels. The receiver must be unregistered here or
    // it stays registered on the context.
    awaitClose {
        context.unregisterReceiver(wifiScanReceiver)
        scanTimeoutJob?.cancel()
    }

}
