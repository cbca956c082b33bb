/*
 * Turns a time span into a localized phrase by picking the first when bucket whose upper bound the
 * span is below, resolving strings through StringResolver. formatDue takes seconds from its
 * caller; the other two functions measure milliseconds since a timestamp via TimeUtil.
 */
package app.time2

import android.content.Context
import com.calvelia.nfresponder.apis.R
import util2.StringResolver

object TimeFormatter {
    fun formatDue(context: Context, secToDue: Long, dueText: String): String {
        // Seconds become milliseconds so the same bounds apply; for example 150 s gives 150000 ms,
        // past 120000 and under 3600000, so the minute format gets 150000 / 60000 = 2.
        val ageMs = secToDue * 1000
        // Any negative span returns the caller's dueText unchanged.
        if (ageMs < 0) return dueText
        return when {
            ageMs < 60000 -> StringResolver.resolve(context, R.string.seconds)
            ageMs < 60000 * 2 -> StringResolver.resolve(context, R.string.aMinute)
            ageMs < 60000 * 60 -> StringResolver.resolve(context, R.string.nMinutesFormat, (ageMs / 60000))
            ageMs < 60000 * 60 * 2 -> StringResolver.resolve(context, R.string.anHour)
            ageMs < 60000 * 60 * 24 -> StringResolver.resolve(context, R.string.nHoursFormat, (ageMs / (60000 * 60)))
            ageMs < 60000 * 60 * 24 * 2 -> StringResolver.resolve(context, R.string.aDay)
            // Day counts truncate, so 29.5 days shows 29; from 30 days to under 60 the
            // single-month string is used.
            ageMs < 1000L * 60 * 60 * 24 * 30 -> StringResolver.resolve(context, R.string.nDaysFormat, (ageMs / (60000 * 60 * 24)))
            ageMs < 1000L * 60 * 60 * 24 * 30 * 2 -> StringResolver.resolve(context, R.string.aMonth)
            else -> StringResolver.resolve(context, R.string.months)
        }
    }

    fun formatTimeAgo(context: Context, timeStampMillis: Long): String {
        val msAgo = TimeUtil.elapsedSince(timeStampMillis)
        return when {
            msAgo < 60000 -> StringResolver.resolve(context, R.string.just_now)
            msAgo < 60000 * 60 -> StringResolver.resolve(context, R.string.minutesAgo, (msAgo / 60000))
            msAgo < 60000 * 60 * 24 -> StringResolver.resolve(context, R.string.hoursAgo, (msAgo / (60000 * 60)))
            msAgo < 60000 * 60 * 24 * 2 -> StringResolver.resolve(context, R.string.yesterday)
            // Reached only by spans of two days or more, so a future timestamp, with its negative
            // span, has already matched just now; a timestamp of 0 or below lands here and shows
            // neverYet.
            TimeUtil.isInvalidTimestamp(timeStampMillis) -> StringResolver.resolve(context, R.string.neverYet)
            // Valid spans under 364 days show a truncated day count; older ones fall through to
            // neverYet as well.
            msAgo < 1000L * 60 * 60 * 24 * 364 -> StringResolver.resolve(context, R.string.daysAgo, (msAgo / (60000 * 60 * 24)))
            else -> {
                StringResolver.resolve(context, R.string.neverYet)
            }
        }
    }

    fun formatTimeAgoInParens(context: Context, timeStampMillis: Long): String {
        // Negative timestamps return an empty string without parentheses, while a future one still
        // yields "()" through the first branch.
        if (timeStampMillis < 0) return ""
        val msAgo = TimeUtil.elapsedSince(timeStampMillis)
        // Buckets here run on to months in truncated 30-day units: 45 days is 3888000000 ms, which
        // divided by 2592000000 gives 1.
        return "(${
            when {
                msAgo <= 0 -> ""
                msAgo < 60000 -> StringResolver.resolve(context, R.string.just_now)
                msAgo < 60000 * 60 -> StringResolver.resolve(context, R.string.minutesAgo, (msAgo / 60000))
                msAgo < 60000 * 60 * 24 -> StringResolver.resolve(context, R.string.hoursAgo, (msAgo / (60000 * 60)))
                msAgo < 60000 * 60 * 24 * 2 -> StringResolver.resolve(context, R.string.yesterday)
                msAgo < 1000L * 60 * 60 * 24 * 30 -> StringResolver.resolve(context, R.string.daysAgo, (msAgo / (60000 * 60 * 24)))
                msAgo >= 1000L * 60 * 60 * 24 * 30 -> StringResolver.resolve(context, R.string.monthsAgo, (msAgo / (1000L * 60 * 60 * 24 * 30)))
                else -> ""
            }
        })"
    }
}
