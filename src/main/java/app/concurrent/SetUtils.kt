/*
 * Null-tolerant set helpers: a null receiver is disjoint from anything, and contains on a null set
 * is false.
 */
package app.concurrent

infix fun <T> Set<T>?.isDisjoint(other: Set<T>?): Boolean = when {
    this == null -> true
    other == null -> false
    else -> (this intersect other).isEmpty()
}

operator fun <T> Set<T>?.contains(item: T): Boolean {
    return this?.contains(item)?:false
}
