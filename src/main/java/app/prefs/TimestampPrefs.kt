/*
 * Reads a long timestamp from the store as a nullable result, passing no key.
 */
package app.prefs

import result.OperationResult

class TimestampPrefs(
    private val repository: app.preferences.PreferenceStore
) {
    fun observeTimestamp(): OperationResult<Long?> {
        return repository.getLong()
    }
}
