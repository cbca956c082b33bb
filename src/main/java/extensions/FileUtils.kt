package extensions

import android.content.Context
import android.content.res.Configuration
import java.io.File

/** Null and emptiness checks and safe number conversions, callable from Java as well as Kotlin. */
object FileUtils {

    @JvmStatic fun isNotNull(value: Any?): Boolean = value != null
    @JvmStatic fun isNonNull(value: Any?): Boolean = value != null
    @JvmStatic fun isNull(value: Any?): Boolean = value == null

    /** A value is valid when it is not null and, for texts and collections, not empty. */
    @JvmStatic
    fun isValid(value: Any?): Boolean = when (value) {
        null -> false
        is CharSequence -> value.isNotEmpty()
        is Collection<*> -> value.isNotEmpty()
        is Map<*, *> -> value.isNotEmpty()
        else -> true
    }

    @JvmStatic fun isValidString(value: String?): Boolean = !value.isNullOrBlank()
    @JvmStatic fun isNotEmpty(value: CharSequence?): Boolean = !value.isNullOrEmpty()
    @JvmStatic fun isNullOrEmpty(value: CharSequence?): Boolean = value.isNullOrEmpty()
    @JvmStatic fun isNotNullOrEmpty(value: CharSequence?): Boolean = !value.isNullOrEmpty()
    @JvmStatic fun isNotNullOrBlank(value: CharSequence?): Boolean = !value.isNullOrBlank()

    /** Null, an empty text or an empty collection. */
    @JvmStatic fun isEmptyOrNull(value: Any?): Boolean = !isValid(value)

    @JvmStatic fun isTrue(value: Boolean?): Boolean = value == true
    @JvmStatic fun asBoolean(value: Boolean?): Boolean = value == true

    @JvmStatic fun orZero(value: Int?): Int = value ?: 0
    @JvmStatic fun orZero(value: Long?): Long = value ?: 0L
    @JvmStatic fun orZero(value: Float?): Float = value ?: 0f

    @JvmStatic fun isGreaterThan(value: Int?, other: Int): Boolean = value != null && value > other

    @JvmStatic
    fun toIntOrZero(value: Any?): Int = when (value) {
        null -> 0
        is Number -> value.toInt()
        else -> value.toString().toDoubleOrNull()?.toInt() ?: 0
    }

    @JvmStatic
    fun toLongOrNull(value: Any?): Long? = when (value) {
        null -> null
        is Number -> value.toLong()
        else -> value.toString().trim().toLongOrNull()
    }

    @JvmStatic fun toLongOrZero(value: Any?): Long = toLongOrNull(value) ?: 0L

    @JvmStatic fun valueOrDefault(value: String?, default: Long): Long = value?.trim()?.toLongOrNull() ?: default

    @JvmStatic fun safeHeight(height: Int?): Int = height ?: 0

    @JvmStatic fun currentTime(): Long = System.currentTimeMillis()

    @JvmStatic fun exists(file: File?): Boolean = file?.exists() == true

    /** A file that exists and is a plain file. */
    @JvmStatic fun isValidFile(file: File?): Boolean = file != null && file.exists() && file.isFile

    /** The part of an e-mail address before the '@', or the text itself when it has none. */
    @JvmStatic fun toDisplayName(value: String): String = value.substringBefore('@')

    @JvmStatic
    fun isDarkTheme(context: Context?): Boolean =
        context != null && (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}
