package bundleutil

import android.os.Bundle

/**
 * Reads numbers from bundles whose values may be stored either as numbers or as text (push
 * payloads carry everything as strings). A missing or unparsable value gives the default.
 */
object BundleReader {

    @JvmStatic
    fun getInt(bundle: Bundle?, key: String, defaultValue: Int): Int =
        when (val value = bundle?.get(key)) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull() ?: defaultValue
            else -> defaultValue
        }

    @JvmStatic
    fun getLong(bundle: Bundle?, key: String, defaultValue: Long): Long =
        when (val value = bundle?.get(key)) {
            is Number -> value.toLong()
            is String -> value.trim().toLongOrNull() ?: defaultValue
            else -> defaultValue
        }
}
