package jitter

import kotlin.random.Random

/**
 * Random spreads for retry and polling delays, so many devices do not act at the same moment.
 */
object JitterUtils {
    /** A random value from [from] (inclusive) to [until] (exclusive). */
    @JvmStatic
    fun randomBetween(from: Double, until: Double): Double = Random.nextDouble(from, until)
}
