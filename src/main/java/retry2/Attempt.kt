package retry2

/**
 * The number and the delays of the attempts made so far.
 */
internal data class Attempt(
    /** The attempt number. Attempt 0 is the initial invocation. */
    private var number: Int,

    /**
     * The delay since the previous attempt. Zero for attempt 0.
     */
    private var previousDelay: Long,

    /**
     * The cumulative (i.e. sum) of all current delays. Note that this only tracks delays between
     * attempts. The time it takes each failing attempt to return is not included here.
     */
    private var cumulativeDelay: Long
) {
    /**
     * Checked only at construction; the record methods below accept any value without checking it.
     */
    init {
        require(number >= 0) { "number must be non-negative, but was $number" }
        require(previousDelay >= 0) { "previousDelay must be non-negative, but was $previousDelay" }
        require(cumulativeDelay >= 0) { "cumulativeDelay must be non-negative, but was $cumulativeDelay" }
    }

    /**
     * Returns a snapshot of the counters, so later record calls on this Attempt do not change the
     * result.
     */
    fun <E> toFailedAttempt(failure: E): FailedAttempt<E> {
        return FailedAttempt(
            failure , number, previousDelay , cumulativeDelay
        )
    }

    /**
     * Records a delay between attempts and increments the attempt number.
     *
     * @param delayMillis delay duration in ms.
     */
    fun recordDelay(delayMillis: Long) {
        number++
        previousDelay = delayMillis
        // Example: delays of 100 then 250 give number 2, previousDelay 250 and cumulativeDelay
        // 350.
        cumulativeDelay += delayMillis
    }

    /**
     * Increments the attempt number and resets the previous delay to zero.
     */
    fun recordAttemptWithoutDelay() {
        // cumulativeDelay is left unchanged because no delay was waited.
        number++
        previousDelay = 0
    }

}
