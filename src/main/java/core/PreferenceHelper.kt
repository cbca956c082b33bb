package core

import android.content.SharedPreferences
import prefs.AppPrefs

/** The live chat's stored preferences; null before the SDK knows its application. */
object PreferenceHelper {
    @JvmStatic fun getPreferences(): SharedPreferences? = AppPrefs.getSharedPreferences()
}
