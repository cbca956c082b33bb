/*
 * Top-level directions reply holding an optional list of RoutesItem, defaulting to null.
 */
package com.pelberen.sdk.models.location

import com.google.gson.annotations.SerializedName

data class GoogleDirectionsResponse(
    @SerializedName("routes")
    val routes: List<RoutesItem>? = null
)
