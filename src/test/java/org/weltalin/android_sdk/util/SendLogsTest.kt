package org.weltalin.android_sdk.util

import android.app.Application
import android.os.Looper
import android.util.Log
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.weltalin.android_sdk.WeltalinSdk
import java.io.File

/** Sending the SDK's logs clears from the table only what went into the file, and reports how the upload ended. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SendLogsTest {

    @Test
    fun aLogInsertedAsTheUploadStartsIsNotLost() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val logs = WeltalinSdk.getDb(app).logsDao()
        runBlocking { repeat(500) { logs.insert(Log.INFO, "old $it") } }
        var started = false
        sendLogs(app, "test") {
            if (it == LogUploadStatus.UploadStarted) {
                runBlocking { logs.insert(Log.INFO, "late") }
                started = true
            }
        }

        val end = System.currentTimeMillis() + 15_000
        while (!started || runBlocking { logs.getCount() } != 0L) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val written = File(app.cacheDir, "logs").listFiles()!!.joinToString { it.readText() }
        assertTrue("the late log is neither kept nor written", written.contains(": late"))
    }

    @Test
    fun aFailedUploadIsReported() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        runBlocking { WeltalinSdk.getDb(app).logsDao().insert(Log.INFO, "one") }
        val results = mutableListOf<LogUploadStatus>()
        // No S3 endpoint is reachable here, so the upload throws.
        sendLogs(app, "test") { results += it }

        val end = System.currentTimeMillis() + 60_000
        while (LogUploadStatus.UploadFailed !in results) {
            assertTrue("no failure reported: $results", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
