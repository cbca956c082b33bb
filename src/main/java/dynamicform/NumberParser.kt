/*
 * Parses text as a Double, returning null instead of throwing when it isn't numeric.
 */
package dynamicform

fun toDoubleOrNull(text: String): Double? = text.parseDouble()

private fun String.parseDouble(): Double? = try {
    toDouble()
} catch (e: NumberFormatException) {
    null
}
