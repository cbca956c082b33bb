/*
 * Stores typed values in one private SharedPreferences file and reads them back with defaults
 * supplied by the caller. Writes are applied asynchronously, except clear, which commits
 * synchronously and returns whether it succeeded.
 */
package app.secure.storage

import android.content.Context
import android.content.SharedPreferences
import com.calvelia.nfresponder.apis.model.storage.PrefsTypeNotSupportedException

class PrefsStore(context: Context, fileName: String = "Intersections") {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    fun <T> put(key: String, value: T?) {
        val editor = prefs.edit()

        // A null value deletes the key instead of storing a value, so later reads return the
        // caller's default.
        if (value == null) {
            editor.remove(key).apply()
            return
        }

        // Each branch returns the same editor, so one apply covers them all. Any other type, such
        // as a Double, throws before anything is written.
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> throw PrefsTypeNotSupportedException(value)
        }.apply()
    }

    fun getString(key: String, default: String?): String? =
        prefs.getString(key, default)

    fun getInt(key: String, default: Int): Int =
        prefs.getInt(key, default)

    fun getBoolean(key: String, default: Boolean): Boolean =
        prefs.getBoolean(key, default)

    fun contains(key: String): Boolean =
        prefs.contains(key)

    fun remove(key: String) =
        prefs.edit().remove(key).apply()

    fun clear(): Boolean =
        prefs.edit().clear().commit()
}
