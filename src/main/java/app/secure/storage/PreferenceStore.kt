/*
 * Keeps key-value settings in an encrypted SharedPreferences file, with a plain SharedPreferences
 * file as a fallback and as a legacy source. Every getter checks the encrypted file first. A key
 * found only in the plain file is copied into encrypted storage by the matching put method, which
 * then deletes the plain copy, so values migrate on first read. Put methods write to the plain
 * file only when encrypted storage cannot be opened. The encrypted instance is created lazily,
 * once, under a lock, and is shared by all callers until clearAll drops it.
 */
package app.secure.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlin.jvm.JvmStatic
import timber.log.Timber

object PreferenceStore {
    /**
     * Set on the first successful creation. It stays null after a failure, so the next call tries
     * again and logs again.
     */
    private var cachedEncryptedPrefs: SharedPreferences? = null
    private val lock = Any()

    /**
     * Creates or retrieves cached encrypted SharedPreferences.
     * Thread-safe.
     */
    @JvmStatic
    private fun getEncryptedPrefs(context: Context?): SharedPreferences? {
        // A null context yields null, which every caller treats as encrypted storage being
        // unavailable.
        if (context == null) return null
        return synchronized(lock) {
            if (cachedEncryptedPrefs == null) {
                try {
                    val masterKey = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                    cachedEncryptedPrefs = EncryptedSharedPreferences.create(
                        context,
                        "EncryptedPrefsFile",
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    )
                } catch (e: Exception) {
                    Timber.e(e, "Failed to create encrypted preferences")
                    // This is a non-local return from the inline synchronized block: it exits
                    // getEncryptedPrefs with null and leaves the cache empty.
                    return null
                }
            }
            cachedEncryptedPrefs
        }
    }

    /**
     * Retrieves generic (unencrypted) SharedPreferences.
     */
    @JvmStatic
    private fun getGenericPrefs(context: Context?): SharedPreferences?{
        return context?.getSharedPreferences("GenericPrefsFile", Context.MODE_PRIVATE)
    }

    // ---- GET VALUES ----

    @JvmStatic
    fun getInt(context: Context?, key: String, defaultValue: Int): Int {
        getEncryptedPrefs(context)?.apply {
            if (contains(key)) return getInt(key, defaultValue)
        }

        getGenericPrefs(context)?.apply {
            if (contains(key)) {
                val value = getInt(key, defaultValue)
                // Migrates the legacy value: putInt writes it encrypted and removes the plain
                // entry, and when encrypted storage is unavailable it just rewrites the plain
                // entry.
                putInt(context, key, value)
                return value
            }
        }

        return defaultValue
    }

    /**
     * Same lookup order as getInt, but any exception returns defaultValue, including the
     * ClassCastException that SharedPreferences throws when the stored value is not a Long.
     */
    @JvmStatic
    fun getLong(context: Context?, key: String, defaultValue: Long): Long {
        return try {
            getEncryptedPrefs(context)?.apply {
                if (contains(key)) return getLong(key, defaultValue)
            }

            getGenericPrefs(context)?.apply {
                if (contains(key)) {
                    val value = getLong(key, defaultValue)
                    putLong(context, key, value)
                    return value
                }
            }

            defaultValue
        } catch (e: Exception) {
            defaultValue
        }
    }

    /**
     * Uses a null default rather than contains(), so a key absent from the encrypted file falls
     * through to the plain file, and defaultValue is used only when neither file holds the key.
     */
    @JvmStatic
    fun getString(context: Context?, key: String, defaultValue: String): String {
        getEncryptedPrefs(context)?.getString(key, null)?.let { return it }

        getGenericPrefs(context)?.getString(key, null)?.let {
            putString(context, key, it)
            return it
        }

        return defaultValue
    }

    @JvmStatic
    fun getBoolean(context: Context?, key: String, defaultValue: Boolean): Boolean {
        getEncryptedPrefs(context)?.apply {
            if (contains(key)) return getBoolean(key, defaultValue)
        }

        getGenericPrefs(context)?.apply {
            if (contains(key)) {
                val value = getBoolean(key, defaultValue)
                putBoolean(context, key, value)
                return value
            }
        }

        return defaultValue
    }

    // ---- PUT VALUES ----

    @JvmStatic
    fun putInt(context: Context?, key: String, value: Int) {
        // Without encrypted storage the value goes to the generic file. The generic copy is
        // removed after each encrypted write, so only the encrypted value remains for the key.
        getEncryptedPrefs(context)?.edit()?.putInt(key, value)?.apply()
            ?: return getGenericPrefs(context)?.edit()?.putInt(key, value)?.apply() ?: Unit
        // Reached only after an encrypted write, because apply() returns Unit and the elvis branch
        // runs only when the encrypted chain is null.
        getGenericPrefs(context)?.edit()?.remove(key)?.apply()
    }

    /**
     * Same write rule as putInt: the value goes to encrypted storage when it is available and to
     * the plain file otherwise, and the plain copy is dropped after an encrypted write.
     */
    @JvmStatic
    fun putLong(context: Context?, key: String, value: Long) {
        getEncryptedPrefs(context)?.edit()?.putLong(key, value)?.apply()
            ?: return getGenericPrefs(context)?.edit()?.putLong(key, value)?.apply() ?: Unit
        getGenericPrefs(context)?.edit()?.remove(key)?.apply()
    }

    @JvmStatic
    fun putString(context: Context?, key: String, value: String) {
        getEncryptedPrefs(context)?.edit()?.putString(key, value)?.apply()
            ?: return getGenericPrefs(context)?.edit()?.putString(key, value)?.apply() ?: Unit
        getGenericPrefs(context)?.edit()?.remove(key)?.apply()
    }

    @JvmStatic
    fun putBoolean(context: Context?, key: String, value: Boolean) {
        getEncryptedPrefs(context)?.edit()?.putBoolean(key, value)?.apply()
            ?: return getGenericPrefs(context)?.edit()?.putBoolean(key, value)?.apply() ?: Unit
        getGenericPrefs(context)?.edit()?.remove(key)?.apply()
    }

    // ---- UTILITIES ----

    /**
     * Checks if a key exists in either encrypted or generic preferences.
     */
    fun contains(context: Context?, key: String) =
        getEncryptedPrefs(context)?.contains(key) == true ||
                getGenericPrefs(context)?.contains(key) == true

    /**
     * Clears both encrypted and generic preferences.
     */
    fun clearAll(context: Context?) {
        // Both stores are cleared with apply(), which commits asynchronously. The cache is then
        // reset so the next access rebuilds the encrypted instance.
        getGenericPrefs(context)?.edit()?.clear()?.apply()
        getEncryptedPrefs(context)?.edit()?.clear()?.apply()

        // Invalidate the cached encrypted preferences
        synchronized(lock) { cachedEncryptedPrefs = null }
    }

    /**
     * Deletes a specific key from both encrypted and generic preferences.
     */
    fun deleteKey(context: Context?, key: String) {
        // Removes the key from both files, so afterwards neither the getters nor contains() can
        // find it.
        getEncryptedPrefs(context)?.edit()?.remove(key)?.apply()
        getGenericPrefs(context)?.edit()?.remove(key)?.apply()
    }

    /**
     * Removes a key from both encrypted and generic preferences (same as deleteKey).
     */
    @JvmStatic
    fun removeKey(context: Context?, key: String) {
        getEncryptedPrefs(context)?.edit()?.remove(key)?.apply()
        getGenericPrefs(context)?.edit()?.remove(key)?.apply()
    }
}
