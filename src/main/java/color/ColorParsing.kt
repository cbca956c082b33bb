package color

import android.graphics.Color

/** The colour this code ("#RRGGBB", "#AARRGGBB" or a colour name) names; null when it names none. */
@JvmName("parseColorValue")
fun parseColor(code: String?): Int? =
    if (code.isNullOrBlank()) null
    else try {
        Color.parseColor(code.trim())
    } catch (e: IllegalArgumentException) {
        null
    }

fun String.parseColor(): Int? = parseColor(this)

val String.parseColor: Int?
    get() = parseColor(this)
