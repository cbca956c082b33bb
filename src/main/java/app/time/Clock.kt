package app.time

/**
 * Provider for the system's current time.
 */
object Clock {
    /** This clock, for callers that read it as Clock.instance. */
    val instance: Clock
        get() = this

    /**
     * Returns the current system time in epoch milliseconds.
     *
     * @return The number of milliseconds since the Unix Epoch.
     */
    fun nowMillis(): Long = System.currentTimeMillis()

    /**
     * The time at which this object was initialized, expressed in epoch seconds.
     */
    val bootSeconds: Long = nowMillis() / 1000
}
