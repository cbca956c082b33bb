/*
 * Converts epoch milliseconds into display text with shared SimpleDateFormat patterns, using
 * TimeUtil's current time whenever the argument is null. The DateFormatter object only forwards to
 * the top-level functions, so both call styles give identical output.
 */
package app.forms

import app.time2.TimeUtil
import java.text.SimpleDateFormat
import java.util.Date

private val dateTimeFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
/**
 * Uses a 12-hour clock with an AM/PM marker, and the quoted comma is printed literally after the
 * year.
 */
private val dayMonthYearFormat = SimpleDateFormat("dd/MM/yyyy',' hh:mm aa")
/**
 * The quoted newline puts the full time-zone name on a second line, wrapped in parentheses.
 */
private val zoneNameFormat = SimpleDateFormat("EEE MMM d yyyy HH:mm:ss'\n('zzzz')'")
private val offsetFormat = SimpleDateFormat("EEE MMM d yyyy HH:mm:ss Z")

fun formatZoneName(timeInMillis: Long?): String {
    return zoneNameFormat.format(Date(timeInMillis ?: TimeUtil.systemNowMillis()))
}

fun formatDayMonthYear(timeInMillis: Long?): String {
    return dayMonthYearFormat.format(Date(timeInMillis ?: TimeUtil.systemNowMillis()))
}

/**
 * The default null lets callers write formatDateTime() to get the current time.
 */
fun formatDateTime(timeInMillis: Long? = null): String {
    return dateTimeFormat.format(Date(timeInMillis ?: TimeUtil.systemNowMillis()))
}

/**
 * The formatters above, for callers that name them through DateFormatter.
 */
object DateFormatter {
    fun formatZoneName(timeInMillis: Long?): String = app.forms.formatZoneName(timeInMillis)

    fun formatDayMonthYear(timeInMillis: Long?): String = app.forms.formatDayMonthYear(timeInMillis)

    fun formatDateTime(timeInMillis: Long? = null): String = app.forms.formatDateTime(timeInMillis)
}
