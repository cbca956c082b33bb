/*
 * Gson model reading the created group's id from JSON field GroupId.
 */
package com.pelberen.sdk.models

import com.google.gson.annotations.SerializedName

data class CreateGroupResponse(
    @SerializedName("GroupId")
    val groupId: String? = null
)
