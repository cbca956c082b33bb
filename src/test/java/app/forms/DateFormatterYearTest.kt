package app.forms

import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale
import java.util.TimeZone

/**
 * A form's date field shows the calendar year of its time: 30 December 2024 reads 2024 (its week already counts in
 * 2025).
 */
class DateFormatterYearTest {

    @Test
    fun lastDaysOfDecemberShowTheirYear() {
        // The formatters take the default locale and zone when first used.
        Locale.setDefault(Locale.US)
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val shown = DateFormatter.formatZoneName(1735560000000L)
        assertTrue(shown, shown.startsWith("Mon Dec 30 2024 12:00:00"))
    }
}
