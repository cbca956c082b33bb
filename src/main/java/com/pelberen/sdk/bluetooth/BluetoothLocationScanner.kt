/*
 * Runs Bluetooth scan cycles that pair a BLE scan with a Classic discovery on a dedicated
 * HandlerThread, then reports per-device averages to a listener. start checks permissions, creates
 * the thread and handler, registers the discovery receiver and passes the handler to a
 * PeriodicScanner. startScan clears both result lists, starts both scans, and posts
 * finishScanCycle 8.5 s later, while each scan posts its own timed stop. The BLE callback and the
 * Classic receiver fill their lists under each list's lock, keeping one entry per MAC with the
 * strongest RSSI. finishScanCycle merges both lists into a two-scan ScanHistoryCache and hands the
 * averaged results to the listener; stop cancels everything and tears down the thread.
 */
package com.pelberen.sdk.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import androidx.core.content.ContextCompat
import com.pelberen.sdk.common.logging.logDebug
import com.pelberen.sdk.common.logging.logWarn
import org.slf4j.LoggerFactory

/** Scanner for nearby Bluetooth devices (Classic and BLE) */
class BluetoothLocationScanner(
    private val context: Context,
    private val scanIntervalSeconds: Int = 30
) {
    companion object {
        private val logger = LoggerFactory.getLogger("BluetoothLocationScanner")
        /**
         * How long the BLE scan runs, in milliseconds, before stopBleScan is posted.
         */
        private const val BLE_DISCOVERY_TIME = 5000L
        /**
         * The longer window sets the cycle length: max(5000, 8000) + 500 = 8500 ms before
         * finishScanCycle reads the lists.
         */
        private const val CLASSIC_DISCOVERY_TIME = 8000L
    }

    /** Interface for receiving Bluetooth scan results */
    interface ScanListener {
        fun onScanComplete(bluetoothData: BluetoothScanResult)
    }

    /**
     * Set by setListener; if it is still null when a cycle finishes, that cycle's result is not
     * delivered anywhere.
     */
    private var listener: ScanListener? = null
    /**
     * Created in start only when a handler exists, and cleared in stop.
     */
    private var periodicScanner: PeriodicScanner? = null
    private var scanThread: HandlerThread? = null
    private var handler: Handler? = null

    /**
     * Guards startScan against overlapping cycles; volatile so a write on one thread is seen by
     * reads on another.
     */
    @Volatile
    private var scanInProgress = false

    /**
     * True between a successful startScan call and its stop or onScanFailed; stopBleScan calls
     * stopScan only while this is true.
     */
    @Volatile
    private var bleScanning = false

    /**
     * Cleared by ACTION_DISCOVERY_FINISHED, by stopClassicDiscovery or by a start exception, so
     * the timed stop skips cancelDiscovery once discovery has already ended.
     */
    @Volatile
    private var classicScanning = false

    /**
     * Prevents double registration on repeated start calls, and prevents unregistering a receiver
     * that was never registered, which Context.unregisterReceiver rejects with an exception.
     */
    private var receiverRegistered = false

    // Bluetooth API components
    private val bluetoothManager: BluetoothManager? by lazy {
        // The cast gives null when the service is unavailable; every later use is null-aware, and
        // startScan returns early because a null adapter is never enabled.
        context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    }
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        bluetoothManager?.adapter
    }
    private val bleScanner: BluetoothLeScanner? by lazy {
        // First read inside startBleScan, after startScan has checked that the adapter is enabled;
        // lazy keeps whatever that first read returns.
        bluetoothAdapter?.bluetoothLeScanner
    }

    // History cache for Bluetooth device scans
    private val scanCache = ScanHistoryCache(cacheSize = 2)

    // BLE scan results
    private val bleResults = mutableListOf<BluetoothDetail>()

    // Classic Bluetooth scan results
    private val classicResults = mutableListOf<BluetoothDetail>()

    // BLE scan callback
    @SuppressLint("MissingPermission")
    private val bleScanCallback = object : ScanCallback() {
        // Runs for each advertisement, so one device arrives many times per cycle. Entries are
        // deduplicated by lowercased MAC, keeping the strongest reading: reports of -80, then -65,
        // then -70 dBm leave -65.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (!hasScanPermissions()) return

            val device = result.device
            val bluetoothDetail = BluetoothDetail(
                name = device.name ?: "",
                macAddress = device.address?.lowercase() ?: "",
                rssi = result.rssi,
                deviceType = BluetoothDetail.DeviceType.BLE
            )

            // Locked because startScan's clear and finishScanCycle's copy use the same list from
            // other code paths.
            synchronized(bleResults) {
                val existingIndex =
                    bleResults.indexOfFirst { it.macAddress == bluetoothDetail.macAddress }
                if (existingIndex >= 0) {
                    // Update with higher rssi if available
                    if (bluetoothDetail.rssi > bleResults[existingIndex].rssi) {
                        bleResults[existingIndex] = bluetoothDetail
                    }
                } else {
                    bleResults.add(bluetoothDetail)
                }
            }
        }

        // Clears the flag so the posted stopBleScan skips stopScan; the cycle still finishes with
        // Classic devices only.
        override fun onScanFailed(errorCode: Int) {
            logger.logWarn("BLE scan failed with error code: $errorCode")
            bleScanning = false
        }
    }

    // Classic Bluetooth discovery receiver
    @SuppressLint("MissingPermission")
    private val classicReceiver = object : BroadcastReceiver() {
        // Handles both the per-device ACTION_FOUND broadcasts and the end-of-discovery broadcast
        // registered in registerClassicReceiver.
        override fun onReceive(context: Context, intent: Intent) {
            if (!hasScanPermissions()) return

            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device =
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    // When the broadcast carries no RSSI, the value defaults to Short.MIN_VALUE
                    // (-32768), which any real reading for the same MAC replaces in the comparison
                    // below.
                    val rssi = intent.getShortExtra(
                        BluetoothDevice.EXTRA_RSSI,
                        Short.MIN_VALUE
                    )

                    device?.let {
                        val bluetoothDetail = BluetoothDetail(
                            name = it.name ?: "",
                            macAddress = it.address?.lowercase() ?: "",
                            rssi = rssi.toInt(),
                            deviceType = BluetoothDetail.DeviceType.CLASSIC
                        )

                        synchronized(classicResults) {
                            // Same rule as BLE: one entry per MAC and the higher RSSI wins. The
                            // two lists are separate, so one MAC can appear in both.
                            val existingIndex = classicResults.indexOfFirst { device -> device.macAddress == bluetoothDetail.macAddress }
                            if (existingIndex >= 0) {
                                // Update with higher rssi if available
                                if (bluetoothDetail.rssi > classicResults[existingIndex].rssi) {
                                    classicResults[existingIndex] = bluetoothDetail
                                }
                            } else {
                                classicResults.add(bluetoothDetail)
                            }
                        }
                    }
                }

                // Discovery can end on its own before the 8 s timer; clearing the flag here turns
                // the later stopClassicDiscovery into a no-op.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    logger.logDebug("Classic Bluetooth discovery finished")
                    classicScanning = false
                }
            }
        }
    }

    fun setListener(listener: ScanListener) {
        this.listener = listener
    }

    /** Start the Bluetooth scanner with periodic scanning. */
    @SuppressLint("MissingPermission")
    fun start() {
        logger.logDebug("Starting BluetoothLocationScanner")

        if (!hasScanPermissions()) {
            logger.logWarn("Missing Bluetooth permissions, cannot start scanner")
            return
        }

        // Create a dedicated handler thread
        if (scanThread == null) {
            // Reused across repeated start calls. The looper exists once start() returns, so the
            // handler is bound to this thread and every posted stop or finish runs on it.
            scanThread = HandlerThread("BluetoothLocationScanner-Thread").apply {
                start()
                handler = Handler(looper)
            }
        }

        // Register Classic Bluetooth receiver
        registerClassicReceiver()

        // Skipped when no handler exists; the PeriodicScanner receives this scanner, the handler
        // and the interval in seconds.
        handler?.let {
            periodicScanner = PeriodicScanner(
                scanner = this,
                handler = it,
                intervalSeconds = scanIntervalSeconds
            )
        }
    }

    /** Stop the Bluetooth scanner and clean up resources. */
    fun stop() {
        logger.logDebug("Stopping BluetoothLocationScanner")

        // Stop periodic scanning
        periodicScanner?.stop()
        periodicScanner = null

        // Stop any active scans
        stopBleScan()
        stopClassicDiscovery()

        // Unregister receiver
        unregisterClassicReceiver()

        // Clean up handler thread
        handler?.removeCallbacksAndMessages(null)
        // removeCallbacksAndMessages(null) drops the pending stops and finishScanCycle. The flag
        // must therefore be reset here, or every later startScan would be skipped as already in
        // progress.
        scanInProgress = false
        scanThread?.apply {
            if (isAlive) {
                // quitSafely lets messages that are already due finish, then ends the looper and
                // discards later ones.
                quitSafely()
            }
        }
        // Nulling both lets a later start create a fresh thread and handler.
        scanThread = null
        handler = null
    }

    /** Single scan execution */
    @SuppressLint("MissingPermission")
    fun startScan() {
        // A second call during the 8.5 s cycle returns without touching the current lists.
        if (scanInProgress) {
            logger.logDebug("Scan already in progress, skipping")
            return
        }

        if (!hasScanPermissions()) {
            logger.logWarn("Missing Bluetooth permissions")
            return
        }

        // A null adapter and a disabled adapter both fail this check, because null != true.
        if (bluetoothAdapter?.isEnabled != true) {
            logger.logDebug("Bluetooth is disabled")
            return
        }

        // Set before the scans start so overlapping calls are rejected; only finishScanCycle or
        // stop clears it.
        scanInProgress = true
        logger.logDebug("Starting Bluetooth scan cycle")

        // Clear previous results
        synchronized(bleResults) { bleResults.clear() }
        // Emptied at the start of each cycle so these lists hold only this cycle's devices; older
        // cycles are kept in scanCache.
        synchronized(classicResults) { classicResults.clear() }

        // Start BLE scan
        startBleScan()

        // Start Classic Bluetooth discovery
        startClassicDiscovery()

        // Finish scan cycle after all scans complete
        val maxScanTime = maxOf(BLE_DISCOVERY_TIME, CLASSIC_DISCOVERY_TIME) + 500
        // The 500 ms slack after the longer window gives late Classic broadcasts time to arrive
        // before the lists are read.
        handler?.postDelayed({ finishScanCycle() }, maxScanTime)
    }

    @SuppressLint("MissingPermission")
    private fun startBleScan() {
        if (!hasScanPermissions()) return

        try {
            // Low-latency mode gives the fastest result rate, and the null filter list passed
            // below reports every advertising device.
            val scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()

            bleScanner?.startScan(null, scanSettings, bleScanCallback)
            bleScanning = true
            logger.logDebug("BLE scan started")

            // Stop BLE scan after discovery time
            handler?.postDelayed({ stopBleScan() }, BLE_DISCOVERY_TIME)
        } catch (e: Exception) {
            // A failure here leaves BLE off for this cycle; Classic discovery and the finish timer
            // still go ahead.
            logger.logWarn("Failed to start BLE scan: ${e.message}")
            bleScanning = false
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopBleScan() {
        if (!hasScanPermissions()) return

        try {
            if (bleScanning) {
                // stopScan needs the same callback instance that was passed to startScan, which is
                // why the callback is held in a field.
                bleScanner?.stopScan(bleScanCallback)
                bleScanning = false
                logger.logDebug("BLE scan stopped")
            }
        } catch (e: Exception) {
            logger.logWarn("Failed to stop BLE scan: ${e.message}")
        }
    }

    @SuppressLint("MissingPermission")
    private fun startClassicDiscovery() {
        if (!hasScanPermissions()) return

        try {
            // Cancel any existing discovery
            bluetoothAdapter?.cancelDiscovery()

            // Discovery is asynchronous, and its results arrive later through classicReceiver. A
            // false or null result leaves classicScanning unset, so no timed stop is posted.
            if (bluetoothAdapter?.startDiscovery() == true) {
                classicScanning = true
                logger.logDebug("Classic Bluetooth discovery started")

                // Stop Classic discovery after discovery time
                handler?.postDelayed({ stopClassicDiscovery() }, CLASSIC_DISCOVERY_TIME)
            } else {
                logger.logWarn("Failed to start Classic Bluetooth discovery")
            }
        } catch (e: Exception) {
            logger.logWarn("Exception starting Classic discovery: ${e.message}")
            classicScanning = false
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopClassicDiscovery() {
        if (!hasScanPermissions()) return

        try {
            if (classicScanning) {
                bluetoothAdapter?.cancelDiscovery()
                classicScanning = false
                logger.logDebug("Classic Bluetooth discovery stopped")
            }
        } catch (e: Exception) {
            logger.logWarn("Failed to stop Classic discovery: ${e.message}")
        }
    }

    private fun registerClassicReceiver() {
        if (receiverRegistered) return

        try {
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            }
            context.registerReceiver(classicReceiver, filter)
            receiverRegistered = true
            logger.logDebug("Classic discovery receiver registered")
        } catch (e: Exception) {
            logger.logWarn("Failed to register Classic receiver: ${e.message}")
        }
    }

    private fun unregisterClassicReceiver() {
        if (!receiverRegistered) return

        try {
            context.unregisterReceiver(classicReceiver)
            receiverRegistered = false
            logger.logDebug("Classic discovery receiver unregistered")
        } catch (e: Exception) {
            logger.logWarn("Failed to unregister Classic receiver: ${e.message}")
        }
    }

    /**
     * Runs on the handler thread 8.5 s after startScan. A device seen by both BLE and Classic
     * appears twice in currentResults and is merged by MAC in the cache.
     */
    private fun finishScanCycle() {
        // Combine current scan results
        val currentResults = mutableListOf<BluetoothDetail>()

        // Add BLE devices (thread-safe)
        synchronized(bleResults) {
            currentResults.addAll(bleResults)
        }
        // Add Classic devices (thread-safe)
        synchronized(classicResults) {
            currentResults.addAll(classicResults)
        }

        logger.logDebug("Scan complete: ${currentResults.size} devices found (BLE: ${bleResults.size}, Classic: ${classicResults.size})")

        // Add to history cache and get aggregated results
        scanCache.addScan(currentResults)
        // With a cache of two scans, the averages span this cycle and the previous one: a MAC at
        // -60 dBm now and -70 dBm last cycle reports -65.
        val aggregatedResults = scanCache.getAggregatedResults()
            .map { it.toBluetoothDetail()}

        // Create final result
        val result = BluetoothScanResult(
            bluetoothDetails = aggregatedResults
        )

        // The listener is invoked on the scanner's HandlerThread, not on the caller's thread.
        listener?.onScanComplete(result)
        // Cleared only after delivery, so a startScan made from inside the listener is skipped as
        // still in progress.
        scanInProgress = false
    }

    /**
     * On API 31 and later, both BLUETOOTH_SCAN and BLUETOOTH_CONNECT are required; older versions
     * need BLUETOOTH plus fine location. The callbacks recheck this because a permission can be
     * revoked while a scan is running.
     */
    private fun hasScanPermissions(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH
            ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
        }
    }
}
