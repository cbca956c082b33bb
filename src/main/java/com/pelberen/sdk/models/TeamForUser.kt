package com.pelberen.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * members starts as an empty list, but an explicit JSON null is still written through reflection
 * despite the non-null type.
 */
data class TeamForUser(
    // Team ID
    @SerializedName("team_id")
    var teamId: String? = null,

    // Display Name of the team
    @SerializedName("display_name")
    var displayName: String? = null,

    // Organization ID which the team belongs to
    @SerializedName("organization_id")
    var organizationId: String? = null,

    // timestamp of the team creation
    @SerializedName("created_at")
    var createdAt: String? = null,

    // timestamp of the last update
    @SerializedName("updated_at")
    var updatedAt: String? = null,

    @SerializedName("members")
    var members: ArrayList<Members> = arrayListOf()
)
