/*
 * A polygon feature read by Gson; type, properties and geometry are nullable, while id is a
 * non-null Long.
 */
package com.calvelia.nfresponder.apis.features.map.model

import com.google.gson.annotations.SerializedName

data class PolygonFeature(
    @SerializedName("type")
    val type: String?,
    @SerializedName("properties")
    val properties: PolygonProperties?,
    @SerializedName("geometry")
    val geometry: PolygonGeometry?,
    @SerializedName("id")
    val id: Long
)
