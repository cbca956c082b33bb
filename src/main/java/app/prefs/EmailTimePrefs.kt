/*
 * Stores the user's email and a last-seen time, each nullable, through the preference store and
 * returns its result.
 */
package app.prefs

import result.OperationResult

class EmailTimePrefs(
    private val repository: app.preferences.PreferenceStore
) {
    fun setEmail(email: String?): OperationResult<Unit> {
        return repository.setUserEmail(email)
    }

    fun setTimestamp(time: Long?): OperationResult<Unit> {
        return repository.setLastSeen(time)
    }
}
