/*
 * Maps an operating-system locale string to an AppLocale by matching its two-letter language
 * prefix. Any string that no branch matches resolves to English("en").
 */
package app.localization

/**
 * Utility that maps an OS locale string to our internal [AppLocale] type.
 */
object LocaleResolver {

    /**
     * Branches are tried top to bottom and the first match wins. Each branch needs a "_" or "-"
     * right after the two letters, and letter case is ignored. So "DE-at" gives Germany("de"),
     * while a bare "de" with no separator, or an empty string, falls through to English("en").
     */
    fun fromOsLocale(localeOSstring: String): AppLocale = when {
        // Every Chinese prefix produces the same string, so "zh-CN" and "zh_TW" both yield
        // Chinese("zh_TW").
        localeOSstring.startsWith("zh_", ignoreCase = true) || localeOSstring.startsWith("zh-", ignoreCase = true) -> AppLocale.Chinese("zh_TW")
        localeOSstring.startsWith("nl_", ignoreCase = true) || localeOSstring.startsWith("nl-", ignoreCase = true)->  AppLocale.Dutch("nl_NL")
        localeOSstring.startsWith("da_", ignoreCase = true) || localeOSstring.startsWith("da-", ignoreCase = true)->  AppLocale.Dutch("da_DK")
        localeOSstring.startsWith("ar_", ignoreCase = true) || localeOSstring.startsWith("ar-", ignoreCase = true) -> AppLocale.Arabic("ar")
        localeOSstring.startsWith("bg_", ignoreCase = true) || localeOSstring.startsWith("bg-", ignoreCase = true) -> AppLocale.Bulgarian("bg")
        localeOSstring.startsWith("de_", ignoreCase = true) || localeOSstring.startsWith("de-", ignoreCase = true) -> AppLocale.Germany("de")
        // Only the "iw" prefix is matched here. The OS string is kept whole, so "iw_IL" yields
        // Hebrew("iw_IL") rather than a shortened code.
        localeOSstring.startsWith("iw_", ignoreCase = true) || localeOSstring.startsWith("iw-", ignoreCase = true) -> AppLocale.Hebrew(localeOSstring)
        localeOSstring.startsWith("hi_", ignoreCase = true) || localeOSstring.startsWith("hi-", ignoreCase = true) -> AppLocale.Hindi("hi")
        localeOSstring.startsWith("it_", ignoreCase = true) || localeOSstring.startsWith("it-", ignoreCase = true) -> AppLocale.Italian("it")
        localeOSstring.startsWith("ja_", ignoreCase = true) || localeOSstring.startsWith("ja-", ignoreCase = true) -> AppLocale.Japanese("ja")
        // Portuguese also keeps the full OS string, so "pt-BR" stays "pt-BR" and "pt_PT" stays
        // "pt_PT".
        localeOSstring.startsWith("pt_", ignoreCase = true) || localeOSstring.startsWith("pt-", ignoreCase = true) -> AppLocale.Portuguese(localeOSstring)
        localeOSstring.startsWith("ru_", ignoreCase = true) || localeOSstring.startsWith("ru-", ignoreCase = true) -> AppLocale.Russian("ru")
        localeOSstring.startsWith("es_", ignoreCase = true) || localeOSstring.startsWith("es-", ignoreCase = true) -> AppLocale.Spanish("es")
        localeOSstring.startsWith("uk_", ignoreCase = true) || localeOSstring.startsWith("uk-", ignoreCase = true) -> AppLocale.Ukraine("uk")
        localeOSstring.startsWith("ur_", ignoreCase = true) || localeOSstring.startsWith("ur-", ignoreCase = true) -> AppLocale.Urdu("ur")
        localeOSstring.startsWith("vi_", ignoreCase = true) || localeOSstring.startsWith("vi-", ignoreCase = true) -> AppLocale.Vietnamese("vi")
        else                                                 -> AppLocale.English("en")
    }

}
