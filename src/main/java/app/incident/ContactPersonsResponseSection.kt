/*
 * Holds contact person items from a response as untyped values under ContactPersonRequestItems.
 */
package app.incident

import com.google.gson.annotations.SerializedName

data class ContactPersonsResponseSection(
    @SerializedName("ContactPersonRequestItems")
    val contactPersonRequestItems: List<Any>
)
