@file:JvmName("NullChecks")

package extensions

/** [value] is not null. */
fun isNotNull(value: Any?): Boolean = value != null

/** [value] is neither null nor empty. */
fun isNotNullOrEmpty(value: CharSequence?): Boolean = !value.isNullOrEmpty()
