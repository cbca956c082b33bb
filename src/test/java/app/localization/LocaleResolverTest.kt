package app.localization

import org.junit.Assert.assertEquals
import org.junit.Test

/** The device's locale picks the app's language: Hindi for a Hindi device, English for Indonesian (legacy "in"). */
class LocaleResolverTest {

    @Test
    fun hindiDeviceGetsHindiAndIndonesianDeviceGetsEnglish() {
        assertEquals(AppLocale.Hindi("hi"), LocaleResolver.fromOsLocale("hi_IN"))
        assertEquals(AppLocale.English("en"), LocaleResolver.fromOsLocale("in_ID"))
    }
}
