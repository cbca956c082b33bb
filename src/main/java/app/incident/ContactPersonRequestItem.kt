/*
 * Names a mobile user as a contact person, with contact kind 6 unless another kind is given.
 */
package app.incident

import com.google.gson.annotations.SerializedName

data class ContactPersonRequestItem(
    @SerializedName(value = "ContactKindID")
    val contactKindID: Int = 6,
    @SerializedName(value = "MobileUserID")
    val mobileUserID: Long
)
