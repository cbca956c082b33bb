/*
 * A FeatureCollection whose features list, keyed "features", starts empty and can be appended in
 * place.
 */
package com.calvelia.nfresponder.apis.features.map.model

import com.google.gson.annotations.SerializedName

data class Markers(
    @SerializedName("type")
    val type: String = "FeatureCollection",
    @SerializedName("features")
    val markerData: MutableList<MarkerData> = mutableListOf()
)
