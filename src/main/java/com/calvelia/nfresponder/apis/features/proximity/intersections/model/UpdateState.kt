/*
 * Sealed update states compared by identity, so two Failure objects with equal reasons are unequal
 * and each Pending is distinct.
 */
package com.calvelia.nfresponder.apis.features.proximity.intersections.model

sealed class UpdateState {
    override fun equals(other: Any?): Boolean = this === other

    override fun hashCode(): Int = System.identityHashCode(this)

    class Pending : UpdateState()
    class Cancelled : UpdateState()
    class Failure(val reason: String) : UpdateState()
    class Updated(val updatedTs: Long) : UpdateState()
}
