/*
 * Gson model of one home-screen button: a type id, an Order value, and its nested button type.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.model

import com.google.gson.annotations.SerializedName

data class DashboardButton(
    @SerializedName("ButtonTypeId")
    val buttonTypeId: Int,
    @SerializedName("Order")
    val order: Int,
    @SerializedName("MobileHomeScreenButtonType")
    val mobileHomeScreenButtonType: MobileHomeScreenButtonType
)
