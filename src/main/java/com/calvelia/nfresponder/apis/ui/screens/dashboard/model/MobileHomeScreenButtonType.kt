/*
 * Gson model of a button type: ids from the JSON _id and Id keys, text, an icon URL, colors as raw
 * strings, and permission ids.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.model

import com.google.gson.annotations.SerializedName

data class MobileHomeScreenButtonType(
    @SerializedName("_id")
    val _id: String,
    @SerializedName("Id")
    val id: Int,
    @SerializedName("IconUrl")
    val iconUrl: String,
    @SerializedName("BackgroundColor")
    val backgroundColor: String,
    @SerializedName("Text")
    val text: String,
    @SerializedName("TextColor")
    val textColor: String,
    @SerializedName("PermissionIds")
    val permissionIds: List<Int>
)
