/*
 * Writes single string pairs to the preference store and reads back all stored pairs as a nullable
 * map.
 */
package app.prefs

import result.OperationResult

class KeyValueStore(
    private val repository: app.preferences.PreferenceStore
) {
    fun putValue(key: String, value: String): OperationResult<Unit> {
        return repository.putValue(key, value)
    }

    fun getAllValues(): OperationResult<HashMap<String, String>?> {
        return repository.getMap()
    }
}
