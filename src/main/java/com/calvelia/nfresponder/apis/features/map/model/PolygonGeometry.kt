/*
 * Gson-mapped polygon geometry whose coordinates nest rings, then points, then number pairs.
 */
package com.calvelia.nfresponder.apis.features.map.model

import com.google.gson.annotations.SerializedName

data class PolygonGeometry(
    @SerializedName("type")
    val type: String,
    @SerializedName("coordinates")
    val coordinates: List<List<List<Double>>>
)
