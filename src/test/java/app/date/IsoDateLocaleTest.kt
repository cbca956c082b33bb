package app.date

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

/**
 * The ISO time that the app sends to the server (a reporter's incident time, ReporterRepo) is written in Latin digits
 * on a phone whose language is Arabic, so the server can read it.
 */
class IsoDateLocaleTest {

    @Test
    fun isoTimeOnAnArabicPhone() {
        val before = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            assertEquals("2024-12-30T12:00:00.000Z", DateUtils.formatIsoDate(1735560000000L))
        } finally {
            Locale.setDefault(before)
        }
    }
}
