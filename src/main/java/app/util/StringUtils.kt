package app.util

import android.util.Base64

/**
 * Null-safe string checks, number parsing with a fallback, and joining helpers.
 */
object StringUtils {

    /**
     * The brand's domain label, as in "https://oauth.<label>.com". It is the middle label of the
     * default API host.
     */
    const val label = "responder"

    @JvmStatic
    fun getLabel(): String = label

    @JvmStatic
    fun isNotEmpty(value: CharSequence?): Boolean = !value.isNullOrEmpty()

    /** True when every value is neither null nor empty. */
    @JvmStatic
    fun allNonEmpty(vararg values: CharSequence?): Boolean = values.all { !it.isNullOrEmpty() }

    /** True when none of the values is null or empty. */
    @JvmStatic
    fun noneEmpty(vararg values: CharSequence?): Boolean = allNonEmpty(*values)

    /** The non-empty values joined with [separator]; nulls and empty strings are skipped. */
    @JvmStatic
    fun joinNonEmpty(separator: String, vararg values: String?): String =
        values.filter { !it.isNullOrEmpty() }.joinToString(separator)

    /** True when [value] is the whole [token], ignoring case and surrounding blanks. */
    @JvmStatic
    fun isToken(value: String?, token: String): Boolean = value?.trim().equals(token, ignoreCase = true)

    @JvmStatic
    fun parseInt(value: String?, default: Int): Int = value?.trim()?.toIntOrNull() ?: default

    @JvmStatic
    fun parseLong(value: String?, default: Long): Long = value?.trim()?.toLongOrNull() ?: default

    @JvmStatic
    fun parseLongOr(value: String?, default: Long): Long = parseLong(value, default)

    /** Base64 text of [bytes] on one line, with no line breaks. */
    @JvmStatic
    fun base64Encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
