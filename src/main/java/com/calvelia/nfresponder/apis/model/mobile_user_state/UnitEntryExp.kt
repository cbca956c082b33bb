/*
 * Gson-mapped unit record that, unlike UnitEntry, carries a non-null expanded type and the list of
 * active users.
 */
package com.calvelia.nfresponder.apis.model.mobile_user_state

import com.google.gson.annotations.SerializedName

/**
 * Only isFull has a default, so every other field must be passed when this is constructed in
 * Kotlin code.
 */
data class UnitEntryExp(
    @SerializedName("UnitID") val unitId: Long,
    @SerializedName("UnitName") val name: String,
    @SerializedName("UnitType") val type: UnitTypeExp,
    @SerializedName("UnitActiveUsersCount") val activeUsersCount: Int,
    @SerializedName("UnitActiveUsers") val activeUsers: List<UnitActiveUser>,
    @SerializedName("UnitUserID") val unitUserId: Long,
    @SerializedName("IsFull") val isFull: Boolean = false,
    @SerializedName("IsEnabled") val isEnabled: Boolean
)
