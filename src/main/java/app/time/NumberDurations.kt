package app.time

import com.belrorix.apis.intersections.common.Dt
import com.belrorix.apis.intersections.common.TimeUnit

/* ── L O C A L   D U R A T I O N   E X T E N S I O N S ────────────────────── */

/**
 * Converts a numeric value into a [Dt] instance across various scales.
 * * Provides a fluent interface for defining time spans in:
 * * Millisecond precision ([millis])
 * * Human-readable scales ([days], [hours], [minutes], [years])
 */

/**
 * Converts this [Number] to a [Dt] representing days.
 *
 * @return The resulting [Dt] instance with a [TimeUnit.DAY] resolution.
 */
val Number.days: Dt get() = Dt(this, TimeUnit.DAY)

/**
 * Converts this [Number] to a [Dt] representing hours.
 *
 * @return The resulting [Dt] instance with a [TimeUnit.H] resolution.
 */
val Number.hours: Dt get() = Dt(this, TimeUnit.H)

/**
 * Converts this [Number] to a [Dt] representing minutes.
 *
 * @return The resulting [Dt] instance with a [TimeUnit.MIN] resolution.
 */
val Number.minutes: Dt get() = Dt(this, TimeUnit.MIN)

/**
 * Converts this [Number] to a [Dt] representing milliseconds.
 *
 * @return The resulting [Dt] instance with a [TimeUnit.MS] resolution.
 */
val Number.millis: Dt get() = Dt(this, TimeUnit.MS)

/**
 * Converts this [Number] to a [Dt] representing years.
 *
 * @return The resulting [Dt] instance with a [TimeUnit.YEAR] resolution.
 */
val Number.years: Dt get() = Dt(this, TimeUnit.YEAR)

/**
 * Checks if an event occurring at this time in millis has expired
 * given a specific [duration].
 *
 * @param duration The time span to add to this instant to calculate the expiration threshold.
 * @return True if the current system time has passed the calculated expiration point.
 */
fun Number.isExpired(duration: Dt): Boolean =
    this.millis.plus(duration).toMillis() < Clock.nowMillis()
