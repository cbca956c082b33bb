/*
 * Derives locale-dependent settings from the default Locale: a language-country tag, a metric or
 * imperial unit system, and first/last name order. getLocaleTag normalises the language and forces
 * the country for English, Hebrew and Russian. formatName reuses that tag to detect Chinese or
 * Korean. getUnitSystemKey lets organisation config entry 76 override the unit system derived from
 * the locale.
 */
package com.calvelia.nfresponder.apis.utils.locale

import app.text.RegexExtractor
import app.util.StringUtils
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import java.util.Locale

object Localisation {
    /**
     * Country codes are lowercased before this set is checked.
     */
    private val imperialCountries = setOf("uk", "gb", "us")
    /**
     * This is evaluated once, when the object is first used, so a later locale change is not
     * reflected.
     */
    private val isRtl = setOf("iw", "he", "ar", "ur", "fa", "yi")
        .contains(Locale.getDefault().language.lowercase())

    // Locales whose names are written family name first
    private val cjkLocalePatterns = arrayOf(
        "zh.*", // Chinese (covers zh-CN, zh-TW, zh-Hans-CN, zh-Hant-TW, etc.)
        "ko.*"   // Korean (ko-KR and variations)
    )

    enum class UnitSystem {
        METRIC, IMPERIAL;
        companion object {
            /**
             * Only the exact string "imperial" yields IMPERIAL; any other input falls back to
             * METRIC.
             */
            fun parse(verb: String) = if (StringUtils.allNonEmpty(verb) && verb == "imperial") IMPERIAL else METRIC
        }
    }

    private val languageAliases = HashMap<String, String>().apply {
        put("iw", "he") // Hebrew
    }

    /**
     * The lookup is lowercased, so "IW" becomes "he"; a language with no alias is returned in its
     * original case.
     */
    private fun normalizeLanguage(language: String): String {
        return languageAliases[language.lowercase()] ?: language
    }

    fun getLocaleTag(): String {
        val locale = Locale.getDefault()
        var language = normalizeLanguage(locale.language) // ← normalize before use
        var country = locale.country

        // The country is overridden by language, so en-GB yields "en-us"; other languages keep the
        // Locale's country case, as in "de-DE".
        when {
            language.startsWith("en", ignoreCase = true) -> country = "us"
            language.startsWith("he", ignoreCase = true) -> country = "il"
            language.startsWith("ru", ignoreCase = true) -> country = "ru"
        }

        // The fallback order is both parts joined by a hyphen, then the language alone, then the
        // country alone, then "en-us".
        return when {
            StringUtils.allNonEmpty(language, country) -> "$language-$country"
            StringUtils.allNonEmpty(language) -> language
            StringUtils.allNonEmpty(country) -> country
            else -> "en-us"
        }
    }

    fun getUnitSystemKey(): String {
        val cs = ConfigurationStore.instance
        var toReturn = getUnitSystem(null).let {
            if (it == UnitSystem.METRIC) "metric" else "imperial"
        }
        // Config value "2" forces metric and "1" forces imperial; any other value keeps the result
        // derived from the locale.
        toReturn = when (cs.orgConfigs.get(76)) {
            "2" -> "metric"
            "1" -> "imperial"
            else -> toReturn
        }
        return toReturn
    }

    fun getUnitSystem(localeStr: String?): UnitSystem {
        // Group 1 captures the part after the first underscore or hyphen, so "en_US" gives "US",
        // which is imperial; a null result falls back to the default country.
        val countryCode = RegexExtractor.extractGroup(
            "\\w+[_-](\\w+)",
            localeStr
        ) ?: Locale.getDefault().country

        return if (imperialCountries.contains(countryCode.lowercase())) {
            UnitSystem.IMPERIAL
        } else {
            UnitSystem.METRIC
        }
    }

    /**
     * A tag starting with zh or ko puts the last name first, so a "zh-CN" tag with "First" and
     * "Last" gives "Last First".
     */
    fun formatName(firstName: String, lastName: String): String =
        getLocaleTag().let { localeTag ->
            cjkLocalePatterns.map { it.toRegex() }
                .any { it.matches(localeTag) }
                .let { isCJK -> "$lastName $firstName".takeIf { isCJK } ?: "$firstName $lastName" }
        }
}
