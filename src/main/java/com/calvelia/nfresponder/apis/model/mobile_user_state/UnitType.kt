/*
 * Gson maps each JSON key named in SerializedName onto a property here, so properties can be
 * renamed without changing the wire keys.
 */
package com.calvelia.nfresponder.apis.model.mobile_user_state

import com.google.gson.annotations.SerializedName

data class UnitType(
    @SerializedName("UnitTypeIconUrl")
    val iconUrl: String,
    @SerializedName("MaxCapacity")
    val capacity: Int,
    @SerializedName("MembersAccumulateMinCapacity")
    val overallMinCapacity: Int,
    @SerializedName("MembersAccumulateMaxCapacity")
    val overallMaxCapacity: Int
)
