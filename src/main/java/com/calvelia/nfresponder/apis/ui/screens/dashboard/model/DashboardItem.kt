/*
 * Gson model of one dashboard entry: JSON _id, organization and profile ids, and a nullable
 * Buttons list.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.model

import com.google.gson.annotations.SerializedName

data class DashboardItem(
    @SerializedName("_id")
    val id: String,
    @SerializedName("OrganizationId")
    val organizationId: Long,
    @SerializedName("ProfileId")
    val profileId: Long,
    @SerializedName("Buttons")
    val buttons: List<DashboardButton>?
)
