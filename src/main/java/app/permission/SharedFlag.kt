/*
 * Persists a named boolean in a private preferences file and reads false when it is unset.
 */
package app.permission

import android.content.Context

class SharedFlag(private val context: Context, private val name: String) {

    fun getFlag(): Boolean {
        return context.getSharedPreferences("AtomicBoolean", Context.MODE_PRIVATE).getBoolean(name, false)
    }

    fun setFlag(value: Boolean): Boolean {
        // commit() writes synchronously and returns whether the write succeeded.
        return context.getSharedPreferences("AtomicBoolean", Context.MODE_PRIVATE).edit().putBoolean(name, value).commit()
    }
}
