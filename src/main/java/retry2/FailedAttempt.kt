package retry2

/**
 * A failed attempt, with its failure, its number and its delays.
 *
 * @param E the type of the failure.
 */
data class FailedAttempt<E>(
    /** The failure of this attempt. */
    val failure: E,
    /** The attempt number. Attempt 0 is the initial invocation. */
    val number: Int,
    /**
     * The delay since the previous attempt. Zero for attempt 0.
     */
    val previousDelay: Long,

    /**
     * The cumulative (i.e. sum) of all current delays. Note that this only tracks delays between
     * attempts. The time it takes each failing attempt to return is not included here.
     */
    val cumulativeDelay: Long
)
