/*
 * Pairs a polygon feature with a diff, which is also handed to BaseDiff.
 */
package com.calvelia.nfresponder.apis.features.map.model

data class PolygonFeatureDelta(
    val polygonFeature: PolygonFeature,
    override var diff: Diff
) : BaseDiff(diff)
