/*
 * Wraps a private SharedPreferences file named Intersections, reading longs and writing each value
 * according to its runtime type.
 */
package intersections

import android.content.Context
import android.content.SharedPreferences
import com.calvelia.nfresponder.apis.features.proximity.intersections.model.PrefsTypeNotSupportedException

class IntersectionsPrefs(context: Context) {

  private val prefs: SharedPreferences =
    context.applicationContext.getSharedPreferences("Intersections", Context.MODE_PRIVATE)

  fun getLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

  fun <T> putValue(key: String, value: T) {
    prefs.edit().apply {
      // A null value removes the key instead of storing anything.
      if (value == null) {
        remove(key).apply()
      } else {
        // Only String, Int, Long, Float and Boolean are stored; any other type throws
        // PrefsTypeNotSupportedException before apply runs, so nothing is written.
        when (value) {
          is String -> putString(key, value)
          is Int -> putInt(key, value)
          is Long -> putLong(key, value)
          is Float -> putFloat(key, value)
          is Boolean -> putBoolean(key, value)
          else -> throw PrefsTypeNotSupportedException(value)
        }.apply()
      }
    }
  }
}
