/*
 * Gson reads an equipment entry; because every parameter has a default, a missing EquipmentId
 * leaves id at -1.
 */
package com.calvelia.nfresponder.apis.model.mobile_user_state

import com.google.gson.annotations.SerializedName

data class UserEquipment(
    @SerializedName("IconURL")
    val iconUrl: String = "",
    @SerializedName("EquipmentId")
    val id: Int = -1,
    @SerializedName("EquipmentName")
    val name: String = ""
)
