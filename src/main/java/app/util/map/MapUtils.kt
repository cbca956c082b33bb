package app.util.map

fun Boolean.areBooleansEqual(other: Boolean) = this == other

// Function to transform map entries into a string
fun <K, V> Map<K, V>.joinMapEntries(separator: String): String {
    // Each entry prints as "key -> value"; a null value prints as null.
    return keys.joinToString(separator = separator) { key ->
        val value = get(key)
        "$key -> $value"
    }
}

fun String.orLazyDefault(lazy: () -> String): String {
    // lazy runs only for an empty string, and whitespace counts as non-empty.
    return if (this.isEmpty()) lazy() else this
}
