/*
 * Implements Clock by returning kotlinx-datetime's system clock reading.
 */
package app.time2

import kotlinx.datetime.Instant

class SystemClock2 : Clock {
    override fun now(): Instant = kotlinx.datetime.Clock.System.now()
}
