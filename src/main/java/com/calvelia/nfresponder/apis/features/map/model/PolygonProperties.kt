/*
 * Gson-mapped display properties for a polygon, turned here into one ARGB fill colour.
 */
package com.calvelia.nfresponder.apis.features.map.model

import android.graphics.Color
import com.google.gson.annotations.SerializedName

data class PolygonProperties(
    @SerializedName("class")
    val cls: PolygonClass?,
    @SerializedName("title")
    val title: String?,

    @SerializedName("category")
    val category: String?,

    @SerializedName("fillColor")
    val fillColour: String?,

    @SerializedName("fillOpacity")
    val fillOpacity: Float? = 0.5f
) {
    fun getFillArgb(): Int {
        val colour = fillColour ?: return Color.TRANSPARENT
        // Masks off any alpha in the colour string so that only the opacity sets transparency.
        val colorInt = Color.parseColor(colour) and 0x00FFFFFF
        // Missing opacity falls back to half-transparent
        val alpha = ((fillOpacity ?: 0.5f) * 255).toInt()
        // For example, opacity 0.5 gives alpha 127, so "#FF0000" becomes 0x7FFF0000.
        return (alpha shl 24) or colorInt
    }
}
