/*
 * Gson model of one user active in a unit: identity, team-leader flag, names, optional title,
 * department and equipment lists, and an icon URL.
 */
package com.calvelia.nfresponder.apis.model.mobile_user_state

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor alongside the
 * full one.
 */
data class UnitActiveUser @Suppress("EmptyStringToSomething") constructor(
        @SerializedName("UserId")
        val userId: Long = -1,

        @SerializedName("IsTeamLeader")
        val isTeamLeader: Boolean = false,

        @SerializedName("FirstName")
        val firstName: String = "",

        @SerializedName("LastName")
        val lastName: String = "",


        @SerializedName("TitleList")
        val titleList: List<UserTitle>? = null,

        @SerializedName("DepartmentsList")
        val departmentList: List<UserDepartment>? = null,

        @SerializedName("EquipmentList")
        val equipmentList: List<UserEquipment>? = null,

        @SerializedName("IconURL")
        val iconUrl: String? = "",


        )
