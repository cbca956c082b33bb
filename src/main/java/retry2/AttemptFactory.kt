package retry2

/**
 * Attempt 0 is the first invocation, so no delay has been waited.
 */
internal object AttemptFactory {
    /**
     * Returns a new attempt with zero values for all fields.
     */
    fun initial(): Attempt = Attempt(0, 0, 0)
}
