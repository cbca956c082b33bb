/*
 * Converts a positive millisecond count to DelayMillis; zero or negative throws
 * IllegalArgumentException.
 */
package app.time3

public fun Long.toDelay(): DelayMillis {
    require(this > 0) { "delayMillis must be positive, but was: $this" }
    return DelayMillis(this)
}
