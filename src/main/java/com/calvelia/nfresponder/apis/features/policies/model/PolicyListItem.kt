/*
 * Gson maps each JSON key, such as "_id" or "NumOfUsers", onto one user-policy entry. Of these
 * properties, only the id is declared nullable.
 */
package com.calvelia.nfresponder.apis.features.policies.model

import com.google.gson.annotations.SerializedName

data class PolicyListItem(
    @SerializedName("_id")
    val id: String?,
    @SerializedName("Name")
    val name: String,
    @SerializedName("ColorCode")
    val colorCode: String,
    @SerializedName("ColorName")
    val colorName: String,
    @SerializedName("Restrictions")
    val restrictions: String,
    @SerializedName("Privileges")
    val privileges: String,
    @SerializedName("NumOfUsers")
    val NumOfUsers: Int,
    @SerializedName("Percentage")
    val percentage: Float,
    @SerializedName("MobileLocations")
    val mobileLocations: String
)
