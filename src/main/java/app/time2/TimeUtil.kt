/*
 * Reads the system clock in milliseconds and derives spans, second offsets and a plausibility
 * check for timestamps from it.
 */
package app.time2

object TimeUtil {
    fun nowMillis(): Long = systemNowMillis()

    // Upper bound for plausible timestamps, 36400 days after first use.
    private fun computeFarFutureMillis(): Long = systemNowMillis() + 100L * 364 * 24 * 60 * 60 * 1000

    /**
     * Lazy, so the limit is fixed at the first isInvalidTimestamp call and does not move
     * afterwards.
     */
    private val farFutureMillis: Long by lazy { computeFarFutureMillis() }

    @JvmStatic
    fun millisAfterSeconds(maxInterval: Long): Long = nowMillis() + maxInterval * 1000

    private fun getFarFutureLimit(): Long {
        return farFutureMillis
    }

    @JvmStatic
    fun isInvalidTimestamp(timeStampMillis: Long): Boolean {
        val farFutureLimit = getFarFutureLimit()
        // Zero and negative values are invalid, as is anything past that fixed limit.
        return timeStampMillis < 1L || timeStampMillis > farFutureLimit
    }

    @JvmStatic
    fun isFuture(timeMs: Long): Boolean = remainingUntil(timeMs) > 0

    /**
     * A time equal to now counts as past, not future.
     */
    @JvmStatic
    fun isPast(timeMs: Long): Boolean = remainingUntil(timeMs) <= 0

    @JvmStatic
    fun elapsedSince(refTimeMs: Long): Long {
        return nowMillis() - refTimeMs
    }

    @JvmStatic
    fun remainingUntil(timeMs: Long): Long {
        return timeMs - nowMillis()
    }

    @JvmStatic
    fun elapsedSecondsSince(refTimeMs: Long): Long {
        // Integer division truncates toward zero, so 1999 ms gives 1 and -1500 ms gives -1.
        return elapsedSince(refTimeMs) / 1000L
    }

    @JvmStatic
    fun remainingSecondsUntil(timeMs: Long): Long {
        return remainingUntil(timeMs) / 1000L
    }

    @JvmStatic
    fun systemNowMillis(): Long = System.currentTimeMillis()

    /**
     * Multiplying by 1000L widens to Long first, so large Int second counts do not overflow.
     */
    private fun Long.plusSeconds(seconds: Int): Long = this + seconds * 1000L

    fun rangeFromNow(secRange: IntRange): LongRange {
        val now = nowMillis()
        // Both ends are inclusive; 0..60 gives now through now plus 60000 ms.
        return LongRange(now.plusSeconds(secRange.first), now.plusSeconds(secRange.last))
    }

}
