/*
 * GeoJSON-style geometry: a type string plus coordinates, which default to an empty list.
 */
package com.calvelia.nfresponder.apis.features.map.model

import com.google.gson.annotations.SerializedName

data class MarkerGeometry(
    @SerializedName("type")
    val type: String,
    @SerializedName("coordinates")
    val coordinates: List<Double> = emptyList()
)
