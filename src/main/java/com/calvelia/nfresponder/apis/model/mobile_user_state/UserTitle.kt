/*
 * Gson reads a title entry; a missing TitleId leaves id at -1, and a missing TitleName leaves name
 * at its default.
 */
package com.calvelia.nfresponder.apis.model.mobile_user_state

import com.google.gson.annotations.SerializedName

data class UserTitle(
    @SerializedName("IconURL")
    val iconUrl: String = "",
    @SerializedName("TitleId")
    val id: Int = -1,
    @SerializedName("TitleName")
    val name: String = ""
)
