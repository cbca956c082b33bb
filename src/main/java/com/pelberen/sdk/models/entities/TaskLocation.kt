/*
 * Holds a task's address in nullable, mutable fields that Gson maps from snake_case keys, and
 * builds a one-line label that prefers city, street and house number over the display name.
 */
package com.pelberen.sdk.models.entities

import com.google.gson.annotations.SerializedName

data class TaskLocation(
    @SerializedName("country") var country: String? = null,
    @SerializedName("city") var city: String? = null,
    @SerializedName("street") var street: String? = null,
    @SerializedName("house_number") var houseNumber: String? = null,
    @SerializedName("entrance") var entrance: String? = null,
    @SerializedName("floor") var floor: String? = null,
    @SerializedName("location_description") var locationDescription: String? = null,
    @SerializedName("apartment") var apartment: String? = null,
    @SerializedName("display_name") var displayName: String? = null,
) {
    // Falls back to the display name only when there is no street but a display name is set
    fun getFormatedTaskLocation(): String = if (street.isNullOrBlank().not()) {
        "${city.orEmpty()} ${street.orEmpty()} ${houseNumber.orEmpty()}"
    } else if (displayName.isNullOrBlank()) {
        "${city.orEmpty()} ${street.orEmpty()} ${houseNumber.orEmpty()}"
    } else {
        // Example: with a blank street, city "Riga" and display name "Gate 3", the result is "Gate
        // 3", so the city is not shown.
        displayName.orEmpty()
    }
}
