/*
 * Holds an interval length in milliseconds and an atomic counter starting at zero.
 */
package timing

import java.util.concurrent.atomic.AtomicLong

class IntervalCounter(private val intervalMillis: Long = 10000) {

    private val counter = AtomicLong(0)

}
