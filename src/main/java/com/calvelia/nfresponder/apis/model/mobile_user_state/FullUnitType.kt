/*
 * Gson model of a unit type: its icon URL and an optional member list.
 */
package com.calvelia.nfresponder.apis.model.mobile_user_state

import com.google.gson.annotations.SerializedName

data class FullUnitType(

        @SerializedName("UnitTypeIconUrl")
        val iconUrl: String,

        @SerializedName("Members")
        val unitTypeMembers: List<UnitMember>?,
)
