/*
 * Module-internal zero delay, a value toDelay would also reject.
 */
package app.time3

internal object ZeroDelay {
    val value = DelayMillis(0)
}
