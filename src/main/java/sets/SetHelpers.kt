package sets

/** Whether the two sets have no element in common; a missing set has none. */
fun <T> Set<T>?.isDisjoint(other: Set<T>?): Boolean =
    this == null || other == null || this.none { it in other }
