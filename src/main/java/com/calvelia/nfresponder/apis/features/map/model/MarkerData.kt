/*
 * One GeoJSON-style feature of type Feature, with style, properties and geometry; it derives a
 * class type and converts to circle data.
 */
package com.calvelia.nfresponder.apis.features.map.model

import com.google.gson.annotations.SerializedName

data class MarkerData(
    @SerializedName("type")
    val type: String = "Feature",
    @SerializedName("style")
    val style: Style,
    @SerializedName("properties")
    val properties: Properties?,
    @SerializedName("geometry")
    val markerGeometry: MarkerGeometry?
) {
    /**
     * Recomputed on each read; a null properties or clazz passes null to ClassType.fromValue.
     */
    val classType: ClassType get() = ClassType.fromValue(properties?.clazz?.itemType)
    fun toCircleData(): CircleData =
        CircleData(this.markerGeometry, this.properties)
}
