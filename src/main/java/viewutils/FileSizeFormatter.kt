package viewutils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formats file sizes ("1.5 MB") and message times ("09:41") for the chat's views. */
object FileSizeFormatter {

    /** [bytes] in B, KB, MB or GB, with one decimal above bytes. */
    @JvmStatic
    fun formatSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024.0
            unit++
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit])
    }

    @JvmStatic
    fun format(bytes: Long): String = formatSize(bytes)

    /** [timeMillis] as hours and minutes of the day, in the device's locale. */
    @JvmStatic
    fun formatTime(timeMillis: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timeMillis))
}
