/*
 * Keeps a preference store reference but declares no members that read or write it.
 */
package app.prefs

class CommonPreferencesHolder(
    private val repository: app.preferences.PreferenceStore
)
