/*
 * Pairs a marker with the Diff it hands to BaseDiff.
 */
package com.calvelia.nfresponder.apis.features.map.model

data class MarkerDataDelta(val markerData: MarkerData, override var diff: Diff) :
    BaseDiff(diff) {
    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other !is MarkerDataDelta -> false
        this.markerData != other.markerData -> false
        // Identity check: two separate Diff objects fail here even if they hold the same value.
        this.diff !== other.diff -> false
        else -> true
    }
}
