package org.weltalin.android_sdk.data

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A nearby device's advertised id is read as an unsigned big-endian number. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NearbyDeviceTest {

    @Test
    fun idWithAByteOf128OrMoreIsReadUnsigned() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val device = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice("00:11:22:33:44:55")
        // Advertised complete local name "Ud:AYA=": the Base64 of the id bytes 0x01 0x80.
        val name = "Ud:AYA=".toByteArray()
        val record = ScanRecord.parseFromBytes(byteArrayOf((name.size + 1).toByte(), 0x09) + name)

        val nearby = NearbyDevice("session", ScanResult(device, record, -60, 0L))

        assertEquals("384", nearby.id)
    }
}
