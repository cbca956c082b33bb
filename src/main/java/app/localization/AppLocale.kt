/*
 * Defines the closed set of app languages, one subtype per language, each carrying the locale
 * string it was built with. The base class exposes that string as fixedLocaleString, which is the
 * value callers read after resolving a locale.
 */
package app.localization

/**
 * Because the class is sealed, a when over AppLocale is exhaustive only if it covers all sixteen
 * subtypes listed here.
 */
sealed class AppLocale(val fixedLocaleString: String) {
    /**
     * Equality of each data subtype compares localeString, so English("en") and English("en_US")
     * are not equal although both are English.
     */
    data class English(private val localeString: String): AppLocale(localeString)
    data class Italian(private val localeString: String): AppLocale(localeString)
    data class Germany(private val localeString: String): AppLocale(localeString)
    data class Japanese(private val localeString: String): AppLocale(localeString)
    data class Russian(private val localeString: String): AppLocale(localeString)
    data class Dutch(private val localeString: String): AppLocale(localeString)
    data class Spanish(private val localeString: String): AppLocale(localeString)
    data class Ukraine(private val localeString: String): AppLocale(localeString)
     data class Urdu(private val localeString: String): AppLocale(localeString)
    data class Vietnamese(private val localeString: String): AppLocale(localeString)
    data class Arabic(private val localeString: String): AppLocale(localeString)
    data class Bulgarian(private val localeString: String): AppLocale(localeString)
    data class Hebrew(private val localeString: String): AppLocale(localeString)
    data class Hindi(private val localeString: String): AppLocale(localeString)
    data class Portuguese(private val localeString: String): AppLocale(localeString)
    data class Chinese(private val localeString: String): AppLocale(localeString)
}
