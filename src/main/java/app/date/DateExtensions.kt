/*
 * Shorthand extensions that hand ISO-8601 date conversion to DateUtils.
 */
package app.date

fun String.toEpochMillis(): Long = DateUtils.parseIsoToMillis(this)
fun Long.toIsoString(): String = DateUtils.formatIsoDate(this)
