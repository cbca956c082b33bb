package org.weltalin.android_sdk

import alrenix.DataSync
import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.calvelia.nfresponder.apis.features.weltalin.WeltalinManager
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.OrgConfigData
import com.calvelia.nfresponder.apis.service.WeltalinLocationService
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files

/**
 * The app starts the sensor SDK as it does for an organisation with flag 309 (WeltalinManager): the SDK's
 * service records a session, takes accelerometer events, and streams the batch to the Sync stand-in
 * (stubs/sync-server, a process on a free loopback port), which holds it in its data folder.
 */
@RunWith(RobolectricTestRunner::class)
class SdkServiceSyncTest {

    @Test
    fun sdkServiceSendsABatchToTheSyncServer() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val data = Files.createTempDirectory("sync-data").toFile()
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val stub = ProcessBuilder("stubs/sync-server/run.sh", "--port", "$port", "--auth-port", "0", "--data", data.path)
            .redirectErrorStream(true).start()
        try {
            val out = stub.inputStream.bufferedReader()
            val lines = generateSequence { out.readLine() }.takeWhile { "listening" !in it }.toList()
            val authTarget = lines.last { "auth on " in it }.substringAfter("auth on ")
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("weltalin_ingester_target", "127.0.0.1:$port")
                .putString("weltalin_auth_target", authTarget).commit()
            ConfigurationStore.restoreAndGet(app).setOrgConfigs(app,
                OrgConfigData(JSONArray("""[{"ConfigurationId":309,"ConfigurationValue":"true"}]""")), false)
            val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
            val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }

            runBlocking { WeltalinManager.startIfRequired(app) }

            val started = generateSequence { shadowOf(app).nextStartedService }.associateBy { it.component!!.className }
            val sdkIntent = started.getValue(WeltalinService::class.java.name)
            val sdk = Robolectric.buildService(WeltalinService::class.java, sdkIntent).create().startCommand(0, 1)
            shadowOf(app).setComponentNameAndServiceForBindService(sdkIntent.component, sdk.get().onBind(sdkIntent))
            val locationService = Robolectric.buildService(WeltalinLocationService::class.java,
                started.getValue(WeltalinLocationService::class.java.name)).create().startCommand(0, 1).get()
            assertTrue(locationService in shadowOf(app).boundServiceConnections)
            val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
            waitFor { network.networkCallbacks.isNotEmpty() && sensors.listeners.isNotEmpty() }
            val active = app.getSystemService(ConnectivityManager::class.java).activeNetwork ?: ShadowNetwork.newInstance(1)
            network.networkCallbacks.forEach { it.onAvailable(active) }
            for (seconds in listOf(1L, 7L)) sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(floatArrayOf(0.5f, -1f, 9.8f)).setTimestamp(seconds * 1_000_000_000).build())

            val packets = File(data, "1/packets.bin")
            waitFor { packets.length() > 0 }
            val packet = packets.inputStream().use { DataSync.DataPacket.parseDelimitedFrom(it) }
            assertTrue("the SDK did not log in", File(data, "tokens.txt").exists())
            assertEquals("1", packet.sessionId)
            assertEquals(listOf(9.8f, 9.8f), packet.accelerometerList.map { it.z })
        } finally {
            stub.destroy()
            data.deleteRecursively()
        }
    }

    /** Runs the main looper (service binds, callbacks) until [done], for up to 60 s. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
        }
    }
}
