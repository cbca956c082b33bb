package org.weltalin.android_sdk

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.UUID

/**
 * The remote control's GATT service offers the pin-drop characteristic that its write handler accepts, and a status
 * characteristic that clients can subscribe to.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RemoteControlTest {

    @Test
    fun serviceHoldsAWritablePinDropCharacteristic() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val server = startedGattServer(app)

        val pinDrop = server.getService(UUID.fromString("602633ee-3d3d-4ae6-97f9-e856e331d86e"))
            ?.getCharacteristic(UUID.fromString("89eabd19-5723-4c68-b1de-635939eafbe0"))
        assertNotNull("no pin-drop characteristic", pinDrop)
        assertTrue(pinDrop!!.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0)
    }

    @Test
    fun clientCanSubscribeToStatusNotifications() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val server = startedGattServer(app)

        val config = server.getService(UUID.fromString("602633ee-3d3d-4ae6-97f9-e856e331d86e"))
            ?.getCharacteristic(UUID.fromString("e2b13c96-4c23-4586-9201-4189f250859c"))
            ?.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
        assertNotNull("no client configuration descriptor", config)
        val client = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(server).gattServerCallback.onDescriptorWriteRequest(
            client, 1, config, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        assertEquals("the subscription got no answer", 1, shadowOf(server).responses.size)
    }

    /** A remote control's GATT server, once its service is started. */
    private fun startedGattServer(app: Application): BluetoothGattServer {
        val remote = RemoteControl(app, "7", RemoteControlStatus(), object : RemoteCallback {
            override fun onLocationUpdate(lat: Double, lng: Double) = Unit
            override fun onConnectionStateChange(device: BluetoothDevice, newState: Int) = Unit
        })
        remote.startGatt()
        return RemoteControl::class.java.getDeclaredField("gattServer")
            .apply { isAccessible = true }.get(remote) as BluetoothGattServer
    }
}
