package extras

import android.content.Intent
import app.common2.getIntExtra
import app.common2.getStringExtra

/**
 * Intent extras read with the app's defaults (see app.common2.getIntExtra / getStringExtra).
 */
object IntentExtras {
    fun getInt(intent: Intent?, key: String): Int = getIntExtra(intent, key)

    fun getString(intent: Intent?, key: String): String = getStringExtra(intent, key)
}
