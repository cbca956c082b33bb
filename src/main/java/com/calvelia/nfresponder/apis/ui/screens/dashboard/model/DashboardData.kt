/*
 * Gson response root; items stays null when the JSON lacks Items.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.model

import com.google.gson.annotations.SerializedName

data class DashboardData(
    @SerializedName("Items")
    val items: List<DashboardItem>? // list of items response
)
