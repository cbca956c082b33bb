package app.time2

/**
 * Time-dependent code can take any implementation instead of reading the system time directly.
 */
interface Clock {
    fun now(): g30.d_2
}
