/*
 * Writes values into the preference store by key and can clear it; each method returns the store's
 * result without checking it.
 */
package app.prefs

import result.OperationResult

class PreferenceWriter(
    private val repository: app.preferences.PreferenceStore
) {
    fun clearAll(): OperationResult<Unit> {
        return repository.clear()
    }

    fun putBoolean(
        preferenceKey: com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey,
        value: Boolean
    ): OperationResult<Unit> {
        return repository.putBoolean(preferenceKey, value)
    }

    fun putLong(
        preferenceKey: com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey,
        value: Long
    ): OperationResult<Unit> {
        return repository.putLong(preferenceKey, value)
    }

    fun putString(
        preferenceKey: com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey,
        value: String?
    ): OperationResult<Unit> {
        // Always passes false for shouldCommit; call putStringWithCommit directly to pass true.
        return putStringWithCommit(preferenceKey, value)
    }

    fun putStringWithCommit(
        preferenceKey: com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey,
        value: String?,
        shouldCommit: Boolean = false
    ): OperationResult<Unit> {
        // shouldCommit is handed to the store unchanged, so how the write happens depends on the
        // store's putString; value may be null.
        return repository.putString(preferenceKey, value, shouldCommit)
    }
}
