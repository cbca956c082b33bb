/*
 * Reports whether a Date lies after the current system time in milliseconds.
 */
package app.time2

import java.util.Date

fun Date.isInFuture(): Boolean {
    return time > TimeUtil.nowMillis()
}
