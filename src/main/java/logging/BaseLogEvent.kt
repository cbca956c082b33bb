package logging

import android.os.Build

/**
 * A log entry sent to the log server: a one-line summary, the full text, the device it comes from and
 * when it was made.
 */
abstract class BaseLogEvent(val shortMessage: String, val fullMessage: String) {
    val host: String = "${Build.MANUFACTURER} ${Build.MODEL}"
    val timestamp: Long = System.currentTimeMillis()
}
