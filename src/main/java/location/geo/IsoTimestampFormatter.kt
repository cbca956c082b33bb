/*
 * Formats epoch milliseconds as ISO-style text in the default time zone, without a zone suffix,
 * via one lazily built formatter.
 */
package location.geo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object IsoTimestampFormatter {
    private val formatter by lazy { createFormatter() }

    private fun createFormatter() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)

    fun format(ts: Long): String = formatter.format(Date(ts))
}
