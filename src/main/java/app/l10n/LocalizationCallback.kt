package app.l10n

/**
 * Told when the app's localized strings were refreshed from the localization service.
 */
interface LocalizationCallback {
    /** [success] is false when the refresh failed and the strings already in use stay. */
    fun onLocalizationUpdated(success: Boolean)
}
