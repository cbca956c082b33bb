/*
 * A user reference whose id and display name are both nullable and mutable.
 */
package com.pelberen.sdk.models.entities

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("user_id") var userId: String? = null,
    @SerializedName("display_name") var displayName: String? = null,
)
