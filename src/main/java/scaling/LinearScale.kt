package scaling

/**
 * Maps values linearly from the input range [inFrom]..[inTo] to the output range
 * [outFrom]..[outTo]; e.g. LinearScale(0.0, 30.0, 1.0, 0.0) maps 15 to 0.5. Results can be
 * limited with [clamped].
 */
class LinearScale(
    private val inFrom: Double,
    private val inTo: Double,
    private val outFrom: Double,
    private val outTo: Double,
    private val min: Double = Double.NEGATIVE_INFINITY,
    private val max: Double = Double.POSITIVE_INFINITY,
) {
    /** The same scale with its results kept within [min]..[max]. */
    fun clamped(min: Double, max: Double): LinearScale = LinearScale(inFrom, inTo, outFrom, outTo, min, max)

    fun map(value: Double): Double {
        val fraction = if (inTo == inFrom) 0.0 else (value - inFrom) / (inTo - inFrom)
        return (outFrom + fraction * (outTo - outFrom)).coerceIn(min, max)
    }
}
