package bundles

import android.os.Bundle

// Push payloads carry numbers as numbers or as text; these read either form.

/** The number under [key], or [default] when it is missing or not a number. */
fun readInt(bundle: Bundle, key: String, default: Int): Int =
    when (val value = bundle.get(key)) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: default
        else -> default
    }

/** The number under [key], or [default] when it is missing or not a number. */
fun readLong(bundle: Bundle, key: String, default: Long): Long =
    when (val value = bundle.get(key)) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: default
        else -> default
    }
