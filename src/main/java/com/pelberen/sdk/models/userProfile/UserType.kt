/*
 * Describes a user type read from JSON: name, icon and color are nullable strings, and isDefault
 * starts false when is_default is absent.
 */
package com.pelberen.sdk.models.userProfile

import com.google.gson.annotations.SerializedName

class UserType(
    @SerializedName("id") var id: String? = null,
    @SerializedName("display_name") var displayName: String? = null,
    @SerializedName("icon") var icon: String? = null,
    @SerializedName("icon_unicode") var iconUnicode: String? = null,
    @SerializedName("is_default") var isDefault: Boolean? = false,
    @SerializedName("color") var color: String? = null
)
