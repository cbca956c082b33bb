/*
 * Polygon metadata mapped from PolygonId, PolygonName and PolygonColor; only the id is non-null.
 */
package com.calvelia.nfresponder.apis.features.map.model

import com.google.gson.annotations.SerializedName

data class PolygonClass(
    @SerializedName("PolygonId")
    val id: Long,
    @SerializedName("PolygonName")
    val polygonName: String?,
    @SerializedName("PolygonColor")
    val colour: String?
)
