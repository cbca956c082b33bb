/*
 * Tags one CircleData with a Diff state inherited from BaseDiff.
 */
package com.calvelia.nfresponder.apis.features.map.model

data class CircleDataDelta(
    val circleData: CircleData,
    override var diff: Diff
) : BaseDiff(diff) {
    override fun toString(): String {
        // A missing properties object prints as "null", for example "NEW: null".
        return "${diff.name}: ${circleData.properties?.accuracy}"
    }
}
