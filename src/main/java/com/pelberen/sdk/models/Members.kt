/*
 * Gson model of one member: user id, display name, leader flag and join time, all nullable and
 * null by default.
 */
package com.pelberen.sdk.models

import com.google.gson.annotations.SerializedName

data class Members(
    @SerializedName("user_id")
    var userId: String? = null,
    @SerializedName("display_name")
    var displayName: String? = null,
    @SerializedName("is_leader")
    var isLeader: Boolean? = null,
    @SerializedName("joined_at")
    var joinedAt: String? = null
)
