/*
 * Holds one dynamic field's id together with an optional value and an optional string of selected
 * values.
 */
package app.incident

import com.google.gson.annotations.SerializedName

data class DynamicField(
    // Important - Must be defined.
    @SerializedName("ID") val id: Int,
    @SerializedName("Value") val value: String? = null,
    @SerializedName("SelectedValues") val SelectedValues: String? = null,
)
