/*
 * Gson-mapped properties for a map feature; only accuracy can be reassigned after construction.
 */
package com.calvelia.nfresponder.apis.features.map.model

import com.google.gson.annotations.SerializedName

/**
 * Title, phone number and alias may be null, while class and address details are non-null.
 */
data class Properties(
    @SerializedName("class") val clazz: Clazz,
    @SerializedName("title") val title: String?,
    @SerializedName("addressDetails") val addressDetails: AddressDetails,
    @SerializedName("phoneNumber") val phoneNumber: String?,
    @SerializedName("AliasName") val aliasName: String?,
    @SerializedName("Accuracy") var accuracy: Double
)
