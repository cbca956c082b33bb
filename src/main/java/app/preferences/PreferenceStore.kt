/*
 * Declares a preference store in which every operation returns an OperationResult. Most reads and
 * writes are typed pairs keyed by PreferenceKey. A few entries have a fixed purpose: user email,
 * last-seen time and visitor location.
 */
package app.preferences

import com.zoho.livechat.android.SIQVisitorLocation
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import result.OperationResult
import java.util.HashMap

interface PreferenceStore {
    fun setUserEmail(email: String?): OperationResult<Unit>
    fun putLong(preferenceKey: PreferenceKey, value: Long): OperationResult<Unit>
    fun getLong(): OperationResult<Long>
    fun putBoolean(preferenceKey: PreferenceKey, value: Boolean): OperationResult<Unit>
    /**
     * The given default is the result when the key holds nothing. The same applies to defaultValue
     * in getString.
     */
    fun getBoolean(preferenceKey: PreferenceKey, defaultValue: Boolean): OperationResult<Boolean>
    fun putString(preferenceKey: PreferenceKey, value: String?, shouldCommit: Boolean): OperationResult<Unit>
    fun clear():OperationResult<Unit>

    fun setLastSeen(time: Long?) : OperationResult<Unit>
    fun getString(preferenceKey: PreferenceKey, defaultValue: String?): OperationResult<String?>
    fun getLocation() : OperationResult<SIQVisitorLocation>
    /**
     * Takes a plain string key, unlike the PreferenceKey-keyed methods.
     */
    fun putValue(key: String, value: String): OperationResult<Unit>
    fun getMap(): OperationResult<HashMap<String, String>>
    fun contains(preferenceKey: PreferenceKey): OperationResult<Boolean>
}
