package org.weltalin.android_sdk

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import org.weltalin.android_sdk.data.BTDevice
import org.weltalin.android_sdk.util.CallbackTimeoutProducerScope
import org.weltalin.android_sdk.util.log

/**
 * Turns classic Bluetooth discovery broadcasts into BTDevice items. The caller's trigger runs each
 * time discovery finishes.
 */
@SuppressLint("MissingPermission")
class BtScanReceiver(
    private val sdk: WeltalinSdk,
    private val trigger: () -> Unit,
    private val callbackTimeoutScope: CallbackTimeoutProducerScope<BTDevice>
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            BluetoothAdapter.ACTION_DISCOVERY_STARTED -> log("BT DISCOVERY STARTED")
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                log("BT DISCOVERY FINISHED")
                trigger()
            }
            BluetoothDevice.ACTION_FOUND -> {
                // Android 13 added the typed getParcelableExtra; older releases need the
                // deprecated untyped call.
                val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(
                        BluetoothDevice.EXTRA_DEVICE,
                        BluetoothDevice::class.java
                    )
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(
                            BluetoothDevice.EXTRA_DEVICE,
                            BluetoothDevice::class.java
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    }
                }
                // Short.MIN_VALUE (-32768) stands for a missing RSSI extra and is passed on as
                // that number.
                val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
                // A device is dropped when no session is set or the intent has no device extra.
                sdk.sessionUUID?.let { s ->
                    device?.let { d ->
                        val btDevice = BTDevice(s, d, rssi.toInt())
                        log("BTDevice: $btDevice")
                        callbackTimeoutScope.trySend(btDevice)
                    }
                }
            }
        }
    }
}
