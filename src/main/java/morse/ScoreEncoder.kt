package morse

/**
 * Turns a vibration score into an Android vibration pattern (alternating off/on durations in ms,
 * starting with an off duration). In the score a space is a pause of one unit, '*' a short pulse
 * (one unit), '-' a long pulse (three units, as a morse dash) and 'o' a hold of six units; any
 * other character is ignored. " * * * - - - * * * " is SOS.
 */
class ScoreEncoder(private val unitMillis: Long = 150L) {

    fun encode(score: String): LongArray {
        val pattern = mutableListOf<Long>()
        var pause = 0L
        for (symbol in score) {
            val pulse = when (symbol) {
                ' ' -> {
                    pause += unitMillis
                    continue
                }
                '*' -> unitMillis
                '-' -> 3 * unitMillis
                'o' -> 6 * unitMillis
                else -> continue
            }
            pattern.add(pause)
            pattern.add(pulse)
            pause = 0L
        }
        if (pause > 0L) {
            pattern.add(pause)
        }
        return pattern.toLongArray()
    }
}
