package time

import app.time2.TimeUtil
import java.util.Date

// Short forms of TimeUtil's look-ups of the current time. Times are epoch milliseconds.

fun systemNowMillis(): Long = TimeUtil.systemNowMillis()

/** Milliseconds since [refTimeMs]. */
@JvmName("elapsedSinceValue")
fun elapsedSince(refTimeMs: Long): Long = TimeUtil.elapsedSince(refTimeMs)

/** Milliseconds since this time. */
fun Long.elapsedSince(): Long = TimeUtil.elapsedSince(this)

fun Long.isFuture(): Boolean = TimeUtil.isFuture(this)

fun isInFuture(date: Date): Boolean = TimeUtil.isFuture(date.time)

/** Whole seconds until [timeMs]; negative once it has passed. */
fun remainingSecondsUntil(timeMs: Long): Long = TimeUtil.remainingSecondsUntil(timeMs)

object JulianDateTime {
    @JvmStatic
    fun getTimeMillis(): Long = TimeUtil.nowMillis()

    /** Whole seconds since [refTimeMs]. */
    @JvmStatic
    fun getElapsedTime(refTimeMs: Long): Long = TimeUtil.elapsedSecondsSince(refTimeMs)
}
