/*
 * Gson fills this from JSON with a unit type's icon URL and its member list.
 */
package com.calvelia.nfresponder.apis.model.mobile_user_state

import com.google.gson.annotations.SerializedName

data class UnitTypeExp(
    @SerializedName("UnitTypeIconUrl")
    val iconUrl: String,
    @SerializedName("Members")
    val members: List<UnitMember>
)
