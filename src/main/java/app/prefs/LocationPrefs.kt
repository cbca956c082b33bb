/*
 * Reads the visitor location from the preference store as a nullable result.
 */
package app.prefs

import result.OperationResult

class LocationPrefs(
    private val repository: app.preferences.PreferenceStore
) {
    fun observeLocation(): OperationResult<com.zoho.livechat.android.SIQVisitorLocation?> {
        return repository.getLocation()
    }
}
