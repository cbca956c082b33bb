/*
 * Supplies the current instant through an interface that SystemClock2 implements.
 */
package app.time2

import kotlinx.datetime.Instant

interface Clock {
    fun now(): Instant
}
