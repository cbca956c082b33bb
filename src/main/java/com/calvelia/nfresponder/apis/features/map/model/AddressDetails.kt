/*
 * Holds the parts of one address, each a String bound by Gson to the JSON key in its
 * SerializedName annotation. The apartment property maps to the key "appartement", so renaming
 * either side breaks that binding.
 */
package com.calvelia.nfresponder.apis.features.map.model

import com.google.gson.annotations.SerializedName

data class AddressDetails(
    @SerializedName("city") val city: String,
    @SerializedName("neighborhood") val neighborhood: String,
    @SerializedName("street") val street: String,
    @SerializedName("house") val house: String,
    @SerializedName("entrance") val entrance: String,
    @SerializedName("floor") val floor: String,
    @SerializedName("appartement") val apartment: String,
    @SerializedName("family") val family: String,
)
