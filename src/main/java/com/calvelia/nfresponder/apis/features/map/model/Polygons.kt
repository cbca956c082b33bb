/*
 * GeoJSON-style collection of polygon features; with no arguments it is an empty
 * FeatureCollection.
 */
package com.calvelia.nfresponder.apis.features.map.model

import com.google.gson.annotations.SerializedName

data class  Polygons(
    @SerializedName("type")
    val type: String = "FeatureCollection",
    @SerializedName("features")
    val features: List<PolygonFeature> = ArrayList()
)
