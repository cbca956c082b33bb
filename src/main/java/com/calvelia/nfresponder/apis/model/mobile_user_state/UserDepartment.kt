/*
 * Gson binds the department keys here; every parameter has a default, so Kotlin adds a no-argument
 * constructor and absent keys keep their defaults.
 */
package com.calvelia.nfresponder.apis.model.mobile_user_state

import com.google.gson.annotations.SerializedName

data class UserDepartment(
    @SerializedName("IconURL")
    val iconUrl: String = "",
    @SerializedName("DepartmentId")
    val id: Int = -1,
    @SerializedName("DepartmentName")
    val name: String = ""
)
