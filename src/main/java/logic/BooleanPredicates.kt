package logic

/**
 * Small boolean rules used when filtering.
 */
object BooleanPredicates {
    /** Implication: true unless [condition] holds and [requirement] does not. */
    @JvmStatic
    fun test(condition: Boolean, requirement: Boolean): Boolean = !condition || requirement
}
