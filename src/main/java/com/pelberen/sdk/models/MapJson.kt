package com.pelberen.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a null default, so partial JSON parses without error.
 */
data class MapJson(
    /**
     * Identifier of the map's organization
     */
    @SerializedName("organizationId")
    val organizationId: String? = null,

    /**
     * Map data in JSON format
     */
    @SerializedName("mapData")
    val mapData: String? = null,

    @SerializedName("autoDisplayName")
    val autoDisplayName: String? = null,

    /**
     * Identifier of the map
     */
    @SerializedName("mapId")
    val mapId: String? = null,

    @SerializedName("id")
    val id: String? = null,

    /**
     * Map name
     */
    @SerializedName("title")
    val title: String? = null,

    /**
     * Floor of the map
     */
    @SerializedName("floor")
    val floor: Int? = null,

    /**
     * Type of map
     */
    @SerializedName("type")
    val type: String? = null,

    @SerializedName("building")
    val building: Int? = null
)
