/*
 * Reads boolean and string preferences from the shared preference store by key, adding fixed
 * defaults on top of the store's calls.
 */
package app.prefs

import result.OperationResult

class BooleanPrefsReader(
    private val repository: app.preferences.PreferenceStore
) {
    /**
     * The result comes from the store's contains check for this key.
     */
    fun observeBoolean(preferenceKey: com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey): OperationResult<Boolean> {
        return repository.contains(preferenceKey)
    }

    /**
     * Fixes the default passed to the store at false.
     */
    fun observeBooleanOrFalse(preferenceKey: com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey): OperationResult<Boolean> {
        return observeBooleanWithDefault(preferenceKey, false)
    }

    fun observeBooleanWithDefault(
        preferenceKey: com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey,
        defaultValue: Boolean = false
    ): OperationResult<Boolean> {
        return repository.getBoolean(preferenceKey, defaultValue)
    }

    fun getString(preferenceKey: com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey): String? {
        return getStringWithDefault(preferenceKey, null)
    }

    fun getStringWithDefault(
        preferenceKey: com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey,
        defaultValue: String? = null
    ): String? {
        // Only the data of the store's OperationResult is returned, so callers cannot see any
        // status it carries.
        return repository.getString(preferenceKey, defaultValue).data
    }
}
