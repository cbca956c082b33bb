/*
 * Gson-mapped unit record whose icon and capacity values come from the minified type first, then
 * from the full unit type.
 */
package com.calvelia.nfresponder.apis.model.mobile_user_state

import com.google.gson.annotations.SerializedName

data class UnitEntry(
    @SerializedName("UnitID") val unitId: Long = 0,
    @SerializedName("UnitUserID") val unitUserId: Long,
    @SerializedName("UnitName") val name: String,
    @SerializedName("MinifiedType") val type: UnitType?,
    @SerializedName("UnitType") val unitType: FullUnitType?,
    @SerializedName("UnitActiveUsersCount") val activeUsersCount: Int,
    @SerializedName("IsFull") val isFull: Boolean = false,
    @SerializedName("IsEnabled") val isEnabled: Boolean
) {
    val iconUrl: String? get() = type?.iconUrl ?: unitType?.iconUrl
    /**
     * Falls back when type or its value is null; e.g. with no minified type and members of maximum
     * 2 and 3 the result is 5, and with neither type it is 0.
     */
    val overallMaxCapacity get() = type?.overallMaxCapacity ?: unitType?.unitTypeMembers?.sumOf { it.maximum } ?: 0
    val overallMinCapacity get() = type?.overallMinCapacity ?: unitType?.unitTypeMembers?.sumOf { it.minimum } ?: 0
}
