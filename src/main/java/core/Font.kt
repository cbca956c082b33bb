package core

import android.graphics.Typeface
import prefs.AppPrefs

/** The chat's typefaces. */
object Font {
    @JvmStatic fun getMediumTypeface(): Typeface = AppPrefs.getMediumTypeface()
    @JvmStatic fun getRegularTypeface(): Typeface = AppPrefs.getRegularTypeface()
}
