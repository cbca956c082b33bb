/*
 * Converts between epoch milliseconds and ISO-8601 text, always in UTC.
 */
package app.date

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {
    /**
     * The order matters because parse accepts a matching prefix and ignores any trailing text. If
     * the seconds-only pattern ran first, it would drop the milliseconds.
     */
    private val ISO_FORMATS = arrayOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss"
    )
    private val UTC_ZONE = TimeZone.getTimeZone("UTC")

    @JvmStatic
    fun formatIsoDate(timestamp: Long): String = formatDate(Date(timestamp))

    private fun formatDate(date: Date): String {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. For
        // example, 0 becomes "1970-01-01T00:00:00.000Z".
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = UTC_ZONE
        return fmt.format(date)
    }

    @JvmStatic
    fun parseIsoToMillis(iso: String?): Long =
        iso?.takeUnless { it.isBlank() }?.let { parseDate(it)?.time } ?: -1L

    @JvmStatic
    fun parseDate(text: String?): Date? {
        if (text.isNullOrEmpty()) return null
        // Each pattern is tried in turn and the first successful parse is returned. A
        // ParseException from one pattern just moves on to the next.
        for (pattern in ISO_FORMATS) {
            val result = try {
                SimpleDateFormat(pattern, Locale.getDefault())
                    .apply { timeZone = UTC_ZONE }
                    .parse(text)
            } catch (_: Exception) { null }
            if (result != null) return result
        }
        return null
    }
}
