package math

/**
 * A value that follows a progress: [startValue] up to [startProgress], [endValue] from [endProgress] on,
 * and a straight line in between.
 */
class ProgressCurve(
    private val startProgress: Double,
    private val endProgress: Double,
    private val startValue: Double,
    private val endValue: Double,
) {
    fun evaluate(progress: Number): Double {
        val p = progress.toDouble()
        return when {
            p <= startProgress -> startValue
            p >= endProgress -> endValue
            else -> startValue + (endValue - startValue) * (p - startProgress) / (endProgress - startProgress)
        }
    }

    /** The same curve with its values moved linearly onto [low]..[high], keeping its direction. */
    fun rescale(low: Double, high: Double): ProgressCurve {
        val min = minOf(startValue, endValue)
        val max = maxOf(startValue, endValue)
        fun map(v: Double) = if (max == min) low else low + (v - min) * (high - low) / (max - min)
        return ProgressCurve(startProgress, endProgress, map(startValue), map(endValue))
    }
}
