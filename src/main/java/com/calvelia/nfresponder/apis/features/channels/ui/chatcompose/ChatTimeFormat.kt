package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Message times arrive as UTC ISO strings, with or without milliseconds, the same two patterns
 * LastMessage.getTime reads. Null or unparsable input gives null.
 */
private fun parseMessageTime(time: String?): Date? {
    if (time == null) return null
    for (pattern in arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")) {
        try {
            // A fresh formatter per call, since SimpleDateFormat is not thread-safe.
            val format = SimpleDateFormat(pattern, Locale.getDefault()).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            return format.parse(time)
        } catch (e: Exception) {
            // try the next pattern
        }
    }
    return null
}

/** Local wall-clock time of the message, e.g. "14:05"; empty when the time is missing or unparsable. */
fun formatTimeHourMinute(time: String?): String {
    val date = parseMessageTime(time) ?: return ""
    return SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
}

/** Local calendar day of the message, e.g. "2024-03-01", used to detect day changes; null when unknown. */
fun formatDateOnly(time: String?): String? {
    val date = parseMessageTime(time) ?: return null
    return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date)
}

/**
 * Day label for a date separator, relative to now in day steps ("Today", "Yesterday", ...) as the
 * platform formats it; empty when the time is missing or unparsable.
 */
fun formatRelativeDay(time: String?): String {
    val date = parseMessageTime(time) ?: return ""
    return DateUtils.getRelativeTimeSpanString(
        date.time,
        System.currentTimeMillis(),
        DateUtils.DAY_IN_MILLIS
    ).toString()
}
