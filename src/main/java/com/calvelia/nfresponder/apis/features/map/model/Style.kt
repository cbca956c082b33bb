/*
 * Gson-mapped style for a map feature, holding just its icon URL.
 */
package com.calvelia.nfresponder.apis.features.map.model

import com.google.gson.annotations.SerializedName

data class Style(
    @SerializedName("iconUrl")
    val iconUrl: String
)
