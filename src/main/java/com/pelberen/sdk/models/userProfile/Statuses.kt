/*
 * Holds one task status read from JSON; its order field ranks statuses, and an absent user_types
 * key leaves the list empty.
 */
package com.pelberen.sdk.models.userProfile

import com.google.gson.annotations.SerializedName

class Statuses(
    @SerializedName("id") var id: String? = null,
    @SerializedName("display_name") var displayName: String? = null,
    @SerializedName("color") var color: String? = null,
    @SerializedName("order") var order: Int? = null,
    @SerializedName("user_types") var userTypes: ArrayList<UserType> = arrayListOf()
)
