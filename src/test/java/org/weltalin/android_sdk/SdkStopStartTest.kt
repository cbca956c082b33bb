package org.weltalin.android_sdk

import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSensor
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A session started right after a stop, before the stop's background work ran, keeps its UUID and its sensors. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SdkStopStartTest {

    @Test
    fun sessionStartedRightAfterAStopKeepsRecording() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val sdk = WeltalinSdk(app)
        val stopped = CountDownLatch(1)
        sdk.setOnSessionStop { _, _, _ -> stopped.countDown() }
        val start = {
            sdk.start(null, "key", "1", "0", "http://127.0.0.1:9", "127.0.0.1:9", "127.0.0.1:9",
                SensorManager.SENSOR_DELAY_GAME, true, false, false, false, null, false)
        }

        start()
        waitFor { sdk.getSessionUUID() != null && sensors.listeners.isNotEmpty() }
        val first = sdk.getSessionUUID()
        sdk.stop()
        start()

        assertTrue("the stop did not finish", stopped.await(30, TimeUnit.SECONDS))
        waitFor { sdk.getSessionUUID().let { it != null && it != first } && sensors.listeners.isNotEmpty() }
        sdk.destroy()
    }

    /** Polls [done] for up to 15 s. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }
}
