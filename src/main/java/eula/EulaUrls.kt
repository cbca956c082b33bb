package eula

import app.util.StringUtils

/**
 * EULA URL configuration.
 */
object EulaUrls {
    /**
     * Built once on first use. A format string taking the region server, the organization id
     * and the app language.
     */
    val eulaUrl: String by lazy { buildEulaUrl() }

    private fun buildEulaUrl() =
        "https://eula.${StringUtils.label}.com/$EULA_PATH_FORMAT"

    /**
     * Placeholders in order: region server as a string, organization id as an integer (%d), app
     * language as a string.
     */
    private const val EULA_PATH_FORMAT = "mobile-sos-eula?region_server=%s&orgid=%d&app_lang=%s"
}
