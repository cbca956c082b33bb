package util

import java.util.Locale

// Small text helpers shared across the app.

/** This string, or [default] when it is null or empty. */
fun String?.ifNullOrEmpty(default: String): String = if (this.isNullOrEmpty()) default else this

/** [value], or [default] when [value] is null or empty. */
@JvmName("ifNullOrEmptyValue")
fun ifNullOrEmpty(value: String?, default: String): String = if (value.isNullOrEmpty()) default else value

/** [value], or [default] (which may itself be null) when [value] is null or empty. */
@JvmName("ifNullOrEmptyNullable")
fun ifNullOrEmpty(value: String?, default: String?): String? = if (value.isNullOrEmpty()) default else value

/** This string, or [default] when it is empty. */
fun String.ifEmpty(default: String): String = if (this.isEmpty()) default else this

/** [value], or [default] when [value] is null or empty. */
@JvmName("ifEmptyValue")
fun ifEmpty(value: String?, default: String): String = if (value.isNullOrEmpty()) default else value

fun String?.isNotNullOrEmpty(): Boolean = !this.isNullOrEmpty()

fun Collection<*>?.isNotNullOrEmpty(): Boolean = !this.isNullOrEmpty()

@JvmName("isNotNullOrEmptyValue")
fun isNotNullOrEmpty(value: String?): Boolean = !value.isNullOrEmpty()

/** This string, or the result of [default] (computed only then) when it is null or empty. */
inline fun String?.orLazyDefault(default: () -> String): String = if (this.isNullOrEmpty()) default() else this

@JvmName("orLazyDefaultValue")
inline fun orLazyDefault(value: String?, default: () -> String): String = value.orLazyDefault(default)

fun String?.orDefault(default: String): String = if (this.isNullOrEmpty()) default else this

fun String?.orFallback(fallback: String): String = if (this.isNullOrEmpty()) fallback else this

fun orEmpty(value: String?, fallback: String?): String = if (value.isNullOrEmpty()) fallback ?: "" else value

/** Lower case in the device's default locale. */
fun String.lowercaseDefault(): String = lowercase(Locale.getDefault())

@JvmName("lowercaseDefaultValue")
fun lowercaseDefault(value: String): String = value.lowercaseDefault()

/** The entries as "key=value", joined by [separator]. */
fun Map<*, *>.joinMapEntries(separator: String): String =
    entries.joinToString(separator) { "${it.key}=${it.value}" }

fun areBooleansEqual(a: Boolean?, b: Boolean?): Boolean = a == b

object StringUtilsProvider {
    fun orDefault(value: String?, default: String): String = value.orDefault(default)
}

object StringHelper {
    @JvmStatic
    fun orDefault(value: String?, default: String?): String? = if (value.isNullOrEmpty()) default else value
}

object TextUtils2 {
    @JvmStatic
    fun isEqual(a: CharSequence?, b: CharSequence?): Boolean = a?.toString() == b?.toString()

    @JvmStatic
    fun areEqual(a: CharSequence?, b: CharSequence?): Boolean = isEqual(a, b)
}

object SafeIntParser {
    /** The number in [value], or [default] when it is null or not a whole number. */
    @JvmStatic
    fun parseOrDefault(value: String?, default: Int): Int = value?.trim()?.toIntOrNull() ?: default
}

object NameOrdering {
    /** Two names can be put in order when both are given. */
    @JvmStatic
    fun isOrdered(a: String?, b: String?): Boolean = !a.isNullOrEmpty() && !b.isNullOrEmpty()
}
