/*
 * Captures a map's visible bounds as four plain doubles so two views can be compared. The
 * secondary constructor reads the Google Maps Projection's visible region, taking its far-right
 * corner as north-east and its near-left corner as south-west.
 */
package com.calvelia.nfresponder.apis.features.map.model

import com.google.android.gms.maps.Projection

data class NProjection(
    val northEastCornerLat: Double,
    val northEastCornerLong: Double,
    val southWestCornerLat: Double,
    val southWestCornerLong: Double
) {
    constructor(projection: Projection) : this(
        projection.visibleRegion.farRight.latitude,
        projection.visibleRegion.farRight.longitude,
        projection.visibleRegion.nearLeft.latitude,
        projection.visibleRegion.nearLeft.longitude
    )

    /**
     * Double.compareTo treats NaN as equal to NaN and -0.0 as less than 0.0, so a latitude of 0.0
     * against -0.0 makes projections unequal.
     */
    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other !is NProjection -> false
        this.northEastCornerLat.compareTo(other.northEastCornerLat) != 0 -> false
        this.northEastCornerLong.compareTo(other.northEastCornerLong) != 0 -> false
        this.southWestCornerLat.compareTo(other.southWestCornerLat) != 0 -> false
        this.southWestCornerLong.compareTo(other.southWestCornerLong) != 0 -> false
        else -> true
    }
}
